package terminaltypes;

/**
 * Events a terminal raises to the host side, and the answers sent back.
 */
public enum TerminalEventType {
    HOST_PROCESSING, FINAL_AMOUNT_REQUEST, EMV_APPLICATION_SELECTION, FINAL_AMOUNT_CONFIRMATION, REQUEST_PROCEED_HOST_PROCESSING
}

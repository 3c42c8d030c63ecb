package gatewaytypes;

/**
 * Operation a gateway request asks the host for.
 */
public enum GatewayAction {
    SALE, AUTH, TIP_ADJUST, REFUND, PARTIAL_REFUND, VOID, CAPTURE, TRANSACTION_ADJUSTMENT, VERIFY, BATCH_CLOSE, FORCE_AUTH, TOKENIZE_CARD
}

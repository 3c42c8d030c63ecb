/*
 * Holds the host's answer to a terminal event as a mutable bean built with no arguments. Every
 * boxed field starts null, so a reader can tell "not given" apart from a value. The selected index
 * is the exception: it starts at 0.
 */
package terminalmessages;

import gatewaymessages.GatewayResponse;
import terminaltypes.TerminalEventType;

/**
 * The answer to a TerminalHostEvent. A null continue flag means proceed.
 */
public class TerminalInteractionRequest {
    /**
     * Unlike in TerminalHostEvent, this is not final, so the event an answer refers to can be set
     * after construction.
     */
    private TerminalEventType eventType;
    private GatewayResponse gatewayResponse;
    /**
     * Amounts are boxed and stay null until set; unboxing an unset one into a long throws
     * NullPointerException.
     */
    private Long finalAmount;
    private Long cashbackAmount;
    private Long tipAmount;
    /**
     * Has three states: null when no confirmation was given, otherwise an explicit true or false.
     */
    private Boolean finalAmountConfirmed;
    private Boolean continueHostProcessing;
    /**
     * This is a primitive, so an answer that never sets it reads 0, the same as an explicit choice
     * of the first entry.
     */
    private int selectedAidIndex;

    public TerminalEventType getEventType() {
        return eventType;
    }

    public void setEventType(TerminalEventType eventType) {
        this.eventType = eventType;
    }

    public GatewayResponse getGatewayResponse() {
        return gatewayResponse;
    }

    public void setGatewayResponse(GatewayResponse gatewayResponse) {
        this.gatewayResponse = gatewayResponse;
    }

    public Long getFinalAmount() {
        return finalAmount;
    }

    public void setFinalAmount(Long finalAmount) {
        this.finalAmount = finalAmount;
    }

    public Long getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(Long cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public Long getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(Long tipAmount) {
        this.tipAmount = tipAmount;
    }

    public Boolean getFinalAmountConfirmed() {
        return finalAmountConfirmed;
    }

    public void setFinalAmountConfirmed(Boolean finalAmountConfirmed) {
        this.finalAmountConfirmed = finalAmountConfirmed;
    }

    public Boolean getContinueHostProcessing() {
        return continueHostProcessing;
    }

    public void setContinueHostProcessing(Boolean continueHostProcessing) {
        this.continueHostProcessing = continueHostProcessing;
    }

    public int getSelectedAidIndex() {
        return selectedAidIndex;
    }

    public void setSelectedAidIndex(int selectedAidIndex) {
        this.selectedAidIndex = selectedAidIndex;
    }
}

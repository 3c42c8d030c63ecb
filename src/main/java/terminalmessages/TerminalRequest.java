/*
 * Describes one request to the terminal. Only the request type is required, and the constructor
 * fixes it. Configuration, transaction type, amounts and tender type are optional and stay null
 * until their setters fill them.
 */
package terminalmessages;

import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norsalio.sdk.transaction.enums.TenderType;
import terminaltypes.TerminalRequestType;
import types.TransactionType;

/**
 * A request to the terminal: set it up, or read a card for a sale or refund.
 */
public class TerminalRequest {
    private final TerminalRequestType requestType;
    /**
     * Holds the configuration object by reference, without a copy.
     */
    private TerminalConfiguration terminalConfiguration;
    private TransactionType transactionType;
    /**
     * Total, tip and cash back are boxed Long values that stay null when not set. Code reading
     * them must check for null before doing arithmetic, because unboxing null throws
     * NullPointerException.
     */
    private Long total;
    private Long tip;
    private Long cashBack;
    /**
     * Stays null until set; nothing in this class ties it to the request type.
     */
    private TenderType tenderType;

    public TerminalRequest(TerminalRequestType requestType) {
        this.requestType = requestType;
    }

    public TerminalRequestType getRequestType() {
        return requestType;
    }

    public TerminalConfiguration getTerminalConfiguration() {
        return terminalConfiguration;
    }

    public void setTerminalConfiguration(TerminalConfiguration terminalConfiguration) {
        this.terminalConfiguration = terminalConfiguration;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getTip() {
        return tip;
    }

    public void setTip(Long tip) {
        this.tip = tip;
    }

    public Long getCashBack() {
        return cashBack;
    }

    public void setCashBack(Long cashBack) {
        this.cashBack = cashBack;
    }

    public TenderType getTenderType() {
        return tenderType;
    }

    public void setTenderType(TenderType tenderType) {
        this.tenderType = tenderType;
    }
}

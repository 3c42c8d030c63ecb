/*
 * Holds one gateway controller's reply as plain mutable fields, filled through setters by the
 * controller and read by whoever handles GatewayCallback.onGatewayResponse. Only the action is
 * fixed at construction; every other field starts false or null and keeps that value unless a
 * setter is called. The approved and error flags are set independently, and a reply with both
 * false is a decline.
 */
package gatewaymessages;

import com.norsalio.sdk.transaction.enums.CardBrand;
import com.norsalio.sdk.transaction.enums.CardDataSource;

import gatewaytypes.GatewayAction;
import types.CommercialCardType;

/**
 * A gateway controller's reply to one request. The action echoes the request's; the flags default
 * to not approved, no error and no reversal.
 */
public class GatewayResponse {
    /**
     * Final and set only by the constructor, so every reply, error replies included, names the
     * action of its request.
     */
    private final GatewayAction gatewayAction;
    /**
     * True when the host accepted the request; a decline leaves it false.
     */
    private boolean approved;
    private boolean error;
    private boolean reversalRequired;
    /**
     * Boxed so null can mean no amount was reported; the NORSALIO controller sets it only on
     * approval, to the requested amount.
     */
    private Long approvedAmount;
    private String hostAuthCode;
    /**
     * May stay null on an approval when the request carried no tip, since the requested tip is
     * copied as it is.
     */
    private Long tipAmount;
    /**
     * For NORSALIO, the server's AttemptNumber as a decimal string, set only on approval and later
     * parsed back by captures, voids and refunds.
     */
    private String hostTransactionId;
    /**
     * The payment method id from an approved store-card call; null for every other reply.
     */
    private String token;
    private String maskedPan;
    /**
     * The original* fields are plain strings, stored and returned as given with no parsing or
     * checks.
     */
    private String originalGatewayTxnId;
    private String originalRspDT;
    private String originalClientTxnId;
    private String originalAuthCode;
    private String originalRefNbr;
    private String originalAuthAmt;
    private String originalCardType;
    private String originalCardNbrLast4;
    /**
     * For NORSALIO answers this holds the same text as responseMessage; replies the controller
     * builds itself without a server answer leave it null.
     */
    private String hostResponseMessage;
    /**
     * Set for server answers and for errors the controller raises itself, such as a failed
     * sign-in, an unsupported action or an exception's message.
     */
    private String responseMessage;
    /**
     * The numeric result code as text, for example "331" for an expired session; null when no
     * server answer was mapped.
     */
    private String responseCode;
    private CardDataSource cardDataSourceType;
    private CardBrand cardType;
    /**
     * The payer id from an approved store-card call, sent back as PayerId on later token captures.
     */
    private String cardHolderId;
    private CommercialCardType commercialCardType;
    /**
     * Copied from the request's card data, so it is set on declines as well as approvals.
     */
    private String cardholderName;

    /**
     * The action cannot change later, so it must be the one of the request being answered.
     */
    public GatewayResponse(GatewayAction gatewayAction) {
        this.gatewayAction = gatewayAction;
    }

    public GatewayAction getGatewayAction() {
        return gatewayAction;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    /**
     * True when the request could not be carried out (no answer, or an answer that is not a
     * decision).
     */
    public boolean hasError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isReversalRequired() {
        return reversalRequired;
    }

    public void setReversalRequired(boolean reversalRequired) {
        this.reversalRequired = reversalRequired;
    }

    public Long getApprovedAmount() {
        return approvedAmount;
    }

    public void setApprovedAmount(Long approvedAmount) {
        this.approvedAmount = approvedAmount;
    }

    public String getHostAuthCode() {
        return hostAuthCode;
    }

    public void setHostAuthCode(String hostAuthCode) {
        this.hostAuthCode = hostAuthCode;
    }

    public Long getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(Long tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getHostTransactionId() {
        return hostTransactionId;
    }

    public void setHostTransactionId(String hostTransactionId) {
        this.hostTransactionId = hostTransactionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getOriginalGatewayTxnId() {
        return originalGatewayTxnId;
    }

    public void setOriginalGatewayTxnId(String originalGatewayTxnId) {
        this.originalGatewayTxnId = originalGatewayTxnId;
    }

    public String getOriginalRspDT() {
        return originalRspDT;
    }

    public void setOriginalRspDT(String originalRspDT) {
        this.originalRspDT = originalRspDT;
    }

    public String getOriginalClientTxnId() {
        return originalClientTxnId;
    }

    public void setOriginalClientTxnId(String originalClientTxnId) {
        this.originalClientTxnId = originalClientTxnId;
    }

    public String getOriginalAuthCode() {
        return originalAuthCode;
    }

    public void setOriginalAuthCode(String originalAuthCode) {
        this.originalAuthCode = originalAuthCode;
    }

    public String getOriginalRefNbr() {
        return originalRefNbr;
    }

    public void setOriginalRefNbr(String originalRefNbr) {
        this.originalRefNbr = originalRefNbr;
    }

    public String getOriginalAuthAmt() {
        return originalAuthAmt;
    }

    public void setOriginalAuthAmt(String originalAuthAmt) {
        this.originalAuthAmt = originalAuthAmt;
    }

    public String getOriginalCardType() {
        return originalCardType;
    }

    public void setOriginalCardType(String originalCardType) {
        this.originalCardType = originalCardType;
    }

    public String getOriginalCardNbrLast4() {
        return originalCardNbrLast4;
    }

    public void setOriginalCardNbrLast4(String originalCardNbrLast4) {
        this.originalCardNbrLast4 = originalCardNbrLast4;
    }

    public String getHostResponseMessage() {
        return hostResponseMessage;
    }

    public void setHostResponseMessage(String hostResponseMessage) {
        this.hostResponseMessage = hostResponseMessage;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public CardDataSource getCardDataSourceType() {
        return cardDataSourceType;
    }

    public void setCardDataSourceType(CardDataSource cardDataSourceType) {
        this.cardDataSourceType = cardDataSourceType;
    }

    public CardBrand getCardType() {
        return cardType;
    }

    public void setCardType(CardBrand cardType) {
        this.cardType = cardType;
    }

    public String getCardHolderId() {
        return cardHolderId;
    }

    public void setCardHolderId(String cardHolderId) {
        this.cardHolderId = cardHolderId;
    }

    public CommercialCardType getCommercialCardType() {
        return commercialCardType;
    }

    public void setCommercialCardType(CommercialCardType commercialCardType) {
        this.commercialCardType = commercialCardType;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    @Override
    public String toString() {
        // Lists only the action, the approved and error flags, the code, the message and the host
        // transaction id; the reversal flag and card fields such as the masked PAN and cardholder
        // name are left out.
        return "GatewayResponse{action=" + gatewayAction + ", approved=" + approved + ", error=" + error
                + ", code=" + responseCode + ", message=" + responseMessage + ", hostTransactionId=" + hostTransactionId + "}";
    }
}

/*
 * Holds the outcome of one gateway transaction and is tied to the GatewayAction context supplied
 * to its constructor. Setters let whoever processes the transaction record approval, identifiers,
 * receipt text, codes and card details, and getters expose them to callers. Each setter overwrites
 * only its own field and none derives or checks another, so consistency between fields is up to
 * the code that fills the object. The booleans read false and the primitive longs read 0 until
 * they are set.
 */
package tsys.transaction;

import gatewaytypes.GatewayAction;
import com.norsalio.sdk.transaction.enums.CardDataSource;
import w6.CardInfo;
import w6.DeviceInfo;

public class TransactionResult
{
    /**
     * A primitive long that reads 0 until setTimestamp is called, unlike sequenceNumber, which is
     * a Long and stays null when unset.
     */
    private long timestamp;
    /**
     * approved, voided and complete are independent booleans, all false on a new result. No setter
     * touches the others, so, for example, a result can report approved and voided at the same
     * time.
     */
    private boolean approved;
    private String statusMessage;
    /**
     * Holds a CardDataSource value that setOutcome stores and getOutcome returns without any
     * conversion.
     */
    private CardDataSource outcome;
    private String authorizationId;
    private CardInfo cardInfo;
    private DeviceInfo deviceInfo;
    /**
     * Kept apart from errorCode, statusMessage and statusText. Setting one leaves the others
     * unchanged, so a reader has to pick the field it needs rather than expect them to agree.
     */
    private String errorDetail;
    private String transactionId;
    private String referenceId;
    private String receiptText;
    private boolean voided;
    private String cvmResult;

    //region ::more-fields

    private GatewayAction context;
    private String avsResult;
    private String cvvResult;
    private String receiptNumber;
    private String responseCode;
    private String authorizationCode;
    private String tokenId;
    private String approvalCode;
    private String hostResponse;
    private long elapsedMillis;
    private String cardBrand;
    private String errorCode;
    private Long sequenceNumber;
    private String merchantName;
    private boolean complete;

    private String statusText;
    private String sessionId;

    //endregion

    public TransactionResult(GatewayAction context) {
        // The context is fixed here, and no setter replaces it afterwards.
        this.context = context;
    }

    public boolean isVoided() {
        return voided;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setOutcome(CardDataSource outcome) {
        this.outcome = outcome;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    public void setCvmResult(String cvmResult) {
        this.cvmResult = cvmResult;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public CardDataSource getOutcome() {
        return outcome;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public String getCvmResult() {
        return cvmResult;
    }

    public GatewayAction getContext() {
        return context;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public String getCvvResult() {
        return cvvResult;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getAvsResult() {
        return avsResult;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getHostResponse() {
        return hostResponse;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isApproved() {
        return approved;
    }
}

/*
 * Holds one stored payment as a mutable bean that is read and written field by field. Every setter
 * stores its argument as given, with no checks, so nulls and negative amounts pass straight
 * through. Money values are BigDecimal and stay null until set, while int and boolean fields
 * default to 0 and false. The only derived value is getMaskedPan, which builds a display form of
 * the card number without changing the stored one.
 */
package app.entities;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment stored on the device while the network was down (one row of the saf_transaction
 * table); member names follow the column names. SAF_LOCAL_ID is the local key that the history and
 * the forwarding code use to find the row again.
 */
public class SafTransaction {
    /**
     * A primitive long, so a row not yet given a local key reads as 0.
     */
    private long safLocalId;
    /**
     * An int kept apart from the local key above; it reads as 0 until a gateway id has been set.
     */
    private int gatewayTransactionId;
    /**
     * status, transactionType and transactionState are three independent int codes; nothing here
     * ties one to another, so each must be set on its own.
     */
    private int status;
    private Date transactionTime;
    private int transactionType;
    private int transactionState;
    /**
     * amount, salesTax, tip and fee are BigDecimal, so exact decimal values survive; any of them
     * may be null, and no total is computed here.
     */
    private BigDecimal amount;
    private BigDecimal salesTax;
    private BigDecimal tip;
    private BigDecimal fee;
    private String cardHolderName;
    private String cardNumber;
    private int cardType;
    private String expirationDate;
    private String cvvCode;
    private String zipCode;
    private String track1;
    private String track2;
    private String track3;
    private String emulatedTrack;
    private String ksn;
    private int encryptionType;
    private int terminalType;
    private boolean runOffline;
    private String cardHolderEmail;
    private String avsCode;
    private String authCode;
    /**
     * A file name only; this class does not read or check the file it names.
     */
    private String signatureFileName;
    /**
     * tendered, runOffline and storeCard are plain flags defaulting to false; none of them changes
     * what any getter here returns.
     */
    private boolean tendered;
    private String responseCode;
    private String responseMessage;
    private String statusMessage;
    private boolean storeCard;
    private String invoiceNumber;
    /**
     * token and cardholderId are plain strings kept beside the card fields; setting one does not
     * clear or change cardNumber or the tracks.
     */
    private String token;
    private String cardholderId;

    public long getSafLocalId() {
        return safLocalId;
    }

    public void setSafLocalId(long safLocalId) {
        this.safLocalId = safLocalId;
    }

    public int getGatewayTransactionId() {
        return gatewayTransactionId;
    }

    public void setGatewayTransactionId(int gatewayTransactionId) {
        this.gatewayTransactionId = gatewayTransactionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it changes this transaction's time
     * as well.
     */
    public Date getTransactionTime() {
        return transactionTime;
    }

    /**
     * Keeps the caller's Date object as is; later changes the caller makes to it show up here.
     */
    public void setTransactionTime(Date transactionTime) {
        this.transactionTime = transactionTime;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public int getTransactionState() {
        return transactionState;
    }

    public void setTransactionState(int transactionState) {
        this.transactionState = transactionState;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getSalesTax() {
        return salesTax;
    }

    public void setSalesTax(BigDecimal salesTax) {
        this.salesTax = salesTax;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * Returns the full stored number; use getMaskedPan where only a masked form should appear.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getCvvCode() {
        return cvvCode;
    }

    public void setCvvCode(String cvvCode) {
        this.cvvCode = cvvCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getEmulatedTrack() {
        return emulatedTrack;
    }

    public void setEmulatedTrack(String emulatedTrack) {
        this.emulatedTrack = emulatedTrack;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(int encryptionType) {
        this.encryptionType = encryptionType;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public boolean isRunOffline() {
        return runOffline;
    }

    public void setRunOffline(boolean runOffline) {
        this.runOffline = runOffline;
    }

    public String getCardHolderEmail() {
        return cardHolderEmail;
    }

    public void setCardHolderEmail(String cardHolderEmail) {
        this.cardHolderEmail = cardHolderEmail;
    }

    public String getAvsCode() {
        return avsCode;
    }

    public void setAvsCode(String avsCode) {
        this.avsCode = avsCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getSignatureFileName() {
        return signatureFileName;
    }

    public void setSignatureFileName(String signatureFileName) {
        this.signatureFileName = signatureFileName;
    }

    public boolean isTendered() {
        return tendered;
    }

    public void setTendered(boolean tendered) {
        this.tendered = tendered;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public boolean isStoreCard() {
        return storeCard;
    }

    public void setStoreCard(boolean storeCard) {
        this.storeCard = storeCard;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCardholderId() {
        return cardholderId;
    }

    public void setCardholderId(String cardholderId) {
        this.cardholderId = cardholderId;
    }

    /** The card number with all but its last four digits masked, or null without a number. */
    public String getMaskedPan() {
        // With no number at all the result is null, not an empty string.
        if (cardNumber == null) {
            return null;
        }
        // Caps the visible tail at four characters so shorter numbers never index before the
        // string's start; a three-character number keeps all three visible.
        int visible = Math.min(4, cardNumber.length());
        StringBuilder masked = new StringBuilder();
        // Adds one asterisk per character before the tail. It counts characters, not digits, so
        // spaces or dashes in the stored number are masked too. For a 16-character number the loop
        // runs from 4 to 15, adding 12 asterisks.
        for (int i = visible; i < cardNumber.length(); i++) {
            masked.append('*');
        }
        // Appends the tail unmasked: "4111111111111111" gives "************1111", "123" gives
        // "123" and "" gives "".
        return masked.append(cardNumber.substring(cardNumber.length() - visible)).toString();
    }
}

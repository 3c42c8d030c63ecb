/*
 * Payment transaction record that crosses process boundaries as a Parcelable and can be flattened
 * into a key/value map. Fields are filled through setters or by the private Parcel constructor.
 * writeToParcel and that constructor must keep the same field order and types, because the parcel
 * carries no names. toMap then turns the record into request parameters and skips fields that
 * still hold their unset value.
 */
package payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class TransactionData2 implements Parcelable {
    private long amount;
    private long tip;
    private long tax;
    /**
     * -1 marks the four int fields cardType, transactionType, status and state as unset. toMap
     * leaves them out while they hold it, and the parcel carries -1 unchanged.
     */
    private int cardType = -1;
    private int transactionType = -1;
    private String name;
    private String cardName;
    private String maskedPan;
    private String invoice;
    private String authCode;
    /**
     * date and cardTypeName have no setter in this class, so outside the parcel constructor they
     * stay null.
     */
    private String date;
    private long transactionTime;
    private String transactionId;
    private int status = -1;
    private String signatureLocation;
    private String email;
    private String expirationDate;
    private String cvvCode;
    private String postalCode;
    private boolean shouldStoreCard;
    private long payerId;
    private String paymentMethodId;
    private int state = -1;
    private boolean processOffline;
    private String cardTypeName;

    public TransactionData2() {
    }

    /**
     * Example: amount 1000, tax 80 and tip 150 give 1230.
     */
    public long getTotal() { return amount + tax + tip; }

    public String getTransactionId() {
        return transactionId;
    }

    public long getTransactionTime() {
        return transactionTime;
    }

    /**
     * Returns -1 when no type was set or parceled.
     */
    public int getTransactionType() {
        return transactionType;
    }

    public boolean isProcessOffline() {
        return processOffline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Negative values are stored as given and enter getTotal and toMap unchanged; toMap omits only
     * an amount of exactly 0.
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setCvvCode(String cvvCode) {
        this.cvvCode = cvvCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayerId(long payerId) {
        this.payerId = payerId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setProcessOffline(boolean processOffline) {
        this.processOffline = processOffline;
    }

    public void setShouldStoreCard(boolean shouldStoreCard) {
        this.shouldStoreCard = shouldStoreCard;
    }

    public void setSignatureLocation(String signatureLocation) {
        this.signatureLocation = signatureLocation;
    }

    /**
     * state is separate from status. Both default to -1 and are reported under their own keys.
     */
    public void setState(int state) {
        this.state = state;
    }

    public long getAmount() {
        return amount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getCardName() {
        return cardName;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    public int getCardType() {
        return cardType;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCvvCode() {
        return cvvCode;
    }

    public void setTransactionTime(long transactionTime) {
        this.transactionTime = transactionTime;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Builds a fresh HashMap on each call with snake_case keys, putting ints and longs in boxed.
     * It omits zero amount, tip, tax and transactionTime, -1 ints, and null or empty strings (per
     * TextUtils.isEmpty), so a zero-amount record has no "amount" key at all.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> params = new HashMap<>();
        if (amount != 0) {
            params.put("amount", amount);
        }

        if (tip != 0) {
            params.put("tip", tip);
        }

        if (tax != 0) {
            params.put("tax", tax);
        }

        // cardType 0 is kept, because only -1 counts as unset: cardType 0 yields card_type=0,
        // while -1 yields no key.
        if (cardType != -1) {
            params.put("card_type", cardType);
        }

        if (!TextUtils.isEmpty(maskedPan)) {
            params.put("masked_pan", maskedPan);
        }

        if (transactionType != -1) {
            params.put("transaction_type", transactionType);
        }

        if (!TextUtils.isEmpty(name)) {
            params.put("name", name);
        }

        if (!TextUtils.isEmpty(cardName)) {
            params.put("card_name", cardName);
        }

        if (!TextUtils.isEmpty(invoice)) {
            params.put("invoice", invoice);
        }

        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }

        if (!TextUtils.isEmpty(authCode)) {
            params.put("auth_code", authCode);
        }

        if (!TextUtils.isEmpty(date)) {
            params.put("date", date);
        }

        // transactionTime follows the same zero-means-absent rule as the amounts, so a time of 0
        // never reaches the map.
        if (transactionTime != 0) {
            params.put("transaction_time", transactionTime);
        }

        if (!TextUtils.isEmpty(transactionId)) {
            params.put("transaction_id", transactionId);
        }

        if (status != -1) {
            params.put("status", status);
        }

        if (state != -1) {
            params.put("state", state);
        }

        if (!TextUtils.isEmpty(signatureLocation)) {
            params.put("signature_location", signatureLocation);
        }

        // Unlike toString, toMap includes cvvCode, along with maskedPan, paymentMethodId and
        // cardTypeName.
        if (!TextUtils.isEmpty(cvvCode)) {
            params.put("cvv_code", cvvCode);
        }

        if (!TextUtils.isEmpty(postalCode)) {
            params.put("postal_code", postalCode);
        }

        if (!TextUtils.isEmpty(expirationDate)) {
            params.put("expiration_date", expirationDate);
        }

        if (!TextUtils.isEmpty(paymentMethodId)) {
            params.put("payment_method_id", paymentMethodId);
        }

        if (!TextUtils.isEmpty(cardTypeName)) {
            params.put("card_type_name", cardTypeName);
        }

        // These three are added unconditionally, so the map always has process_offline,
        // should_store_card and payer_id, even when they are false or 0.
        params.put("process_offline", processOffline);
        params.put("should_store_card", shouldStoreCard);
        params.put("payer_id", payerId);
        return params;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read, for example a string being read where a
     * long was written.
     */
    private TransactionData2(Parcel in) {
        amount = in.readLong();
        tip = in.readLong();
        tax = in.readLong();
        maskedPan = in.readString();
        cardType = in.readInt();
        transactionType = in.readInt();
        name = in.readString();
        cardName = in.readString();
        invoice = in.readString();
        authCode = in.readString();
        date = in.readString();
        transactionTime = in.readLong();
        transactionId = in.readString();
        status = in.readInt();
        signatureLocation = in.readString();
        payerId = in.readLong();
        paymentMethodId = in.readString();
        email = in.readString();
        expirationDate = in.readString();
        cvvCode = in.readString();
        postalCode = in.readString();
        // Booleans travel as a single byte: any nonzero byte reads as true, and writeToParcel
        // writes only 1 or 0.
        shouldStoreCard = in.readByte() != 0;
        state = in.readInt();
        processOffline = in.readByte() != 0;
        cardTypeName = in.readString();
    }

    public String getDate() {
        return date;
    }

    public String getEmail() {
        return email;
    }

    public String getInvoice() {
        return invoice;
    }

    /**
     * Returned as stored; this class does not mask or alter it.
     */
    public String getMaskedPan() {
        return maskedPan;
    }

    public String getName() {
        return name;
    }

    public long getPayerId() {
        return payerId;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * The label and keys use an m-prefixed style that differs from the field names. maskedPan,
     * cvvCode, payerId, paymentMethodId, processOffline and cardTypeName are not printed, and
     * unset strings print as 'null'.
     */
    @Override
    public String toString() {
        return "TransactionData{" +
                "mAmount=" + amount +
                ", mTip=" + tip +
                ", mTax=" + tax +
                ", mCardType=" + cardType +
                ", mTransactionType=" + transactionType +
                ", mName='" + name + '\'' +
                ", mCardName='" + cardName + '\'' +
                ", mInvoice='" + invoice + '\'' +
                ", mAuthCode='" + authCode + '\'' +
                ", mDate='" + date + '\'' +
                ", mTransactionTime=" + transactionTime +
                ", mTransactionId='" + transactionId + '\'' +
                ", mStatus=" + status +
                ", mSignatureLocation='" + signatureLocation + '\'' +
                ", mEmail='" + email + '\'' +
                ", mCardExpirationDate='" + expirationDate + '\'' +
                ", mPostalCode='" + postalCode + '\'' +
                ", mShouldStoreCard=" + shouldStoreCard +
                ", mState=" + state +
                '}';
    }

    public boolean isShouldStoreCard() {
        return shouldStoreCard;
    }

    public String getSignatureLocation() {
        return signatureLocation;
    }

    /**
     * Must stay in step with the private constructor, using the same order and the same write/read
     * method for each field, since each value is identified only by its position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(amount);
        dest.writeLong(tip);
        dest.writeLong(tax);
        dest.writeString(maskedPan);
        dest.writeInt(cardType);
        dest.writeInt(transactionType);
        dest.writeString(name);
        dest.writeString(cardName);
        dest.writeString(invoice);
        dest.writeString(authCode);
        dest.writeString(date);
        dest.writeLong(transactionTime);
        dest.writeString(transactionId);
        dest.writeInt(status);
        dest.writeString(signatureLocation);
        dest.writeLong(payerId);
        dest.writeString(paymentMethodId);
        dest.writeString(email);
        dest.writeString(expirationDate);
        dest.writeString(cvvCode);
        dest.writeString(postalCode);
        // Written as a byte, not an int, to match readByte on the other side; both sides must use
        // the same width.
        dest.writeByte((byte) (shouldStoreCard ? 1 : 0));
        dest.writeInt(state);
        dest.writeByte((byte) (processOffline ? 1 : 0));
        dest.writeString(cardTypeName);
    }

    /**
     * Parcel-based unmarshalling uses CREATOR to rebuild instances through the private
     * constructor. newArray only allocates an empty array of the given length.
     */
    public static final Creator<TransactionData2> CREATOR = new Creator<TransactionData2>() {
        public TransactionData2 createFromParcel(Parcel in) {
            return new TransactionData2(in);
        }

        public TransactionData2[] newArray(int size) {
            return new TransactionData2[size];
        }
    };

    /**
     * Returns -1 when no status was set or parceled.
     */
    public int getStatus() {
        return status;
    }

    public long getTax() {
        return tax;
    }

    public long getTip() {
        return tip;
    }
}

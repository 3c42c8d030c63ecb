/*
 * Holds the result of one card transaction: terminal EMV tag values, card cryptogram data,
 * amounts, card details and the gateway's response. A receipt is built empty and filled through
 * the setters, or rebuilt from an Android Parcel. writeToParcel and the Parcel constructor form
 * one fixed wire layout: each field is written and read at the same position. CREATOR connects
 * that constructor to Android's Parcelable machinery so a receipt can be passed between
 * components, for example in an Intent extra or a Bundle. Getters expose the gateway response,
 * ids, card and time fields to callers.
 */
package com.norsalio.sdk.transaction.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsalio.sdk.transaction.enums.CardBrand;
import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norsalio.sdk.transaction.enums.PinStatement;
import com.norsalio.sdk.transaction.enums.TenderType;

import java.util.Date;

/**
 * This class represents transaction receipt information
 */
public class Receipt implements Parcelable {

    /**
     * Android looks up this static field by name to rebuild receipts from a parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which expects the parcel positioned at the
            // first value written by writeToParcel.
            return new Receipt(in);
        }

        @Override
        public Receipt[] newArray(int size) {
            // Allocates an array of the requested length whose elements are all null.
            return new Receipt[size];
        }
    };
    // Terminal EMV Tags
    private String mTerminalCountryCode;
    private String mAid;
    private String mApplicationLabel;
    private String mApplicationPreferredName;
    private String mTransactionCurrencyCode;
    private String mPanSequenceNumber;
    private String mAppInterchangeProfile;
    private String mTransactionDate;
    private String mTerminalVerificationResult;
    private String mAppUsageControl;
    private String mIssuerActionCodeDefault;
    private String mIssuerActionCodeDenial;
    private String mIssuerActionCodeOnline;
    private String mUnpredictableNumber;
    // Card Cryptogram info
    private String mAppTransactionData;
    private String mAppCryptogram;
    private String mCryptogramInformationData;
    private String mResponseCryptogram;
    private String mIssuerAuthenticationData;
    private String mCardholderVerificationResult;
    private PinStatement mPinStatement;
    private String mTerminalId;
    // All amount fields
    private String mTransactionAmount;
    private String mTipAmount;
    private String mCashBackAmount;
    private String mApprovedAmount;
    private String mApprovalCode;
    private String mGatewayResponseMessage;
    private String mGatewayResponseCode;
    private String mTransactionStatusIndicator;
    // All card fields
    private String mMaskedPan;
    private String mCardholderName;
    private String mExpiryDate;
    private String mRemainingBalance;
    private CardBrand mCardBrand;
    private CardDataSource mCardDataSource;
    private String mTransactionId;
    private TenderType mTenderType;
    /**
     * Stored as a Date, but parceled as epoch milliseconds in a long.
     */
    private Date mTransactionTime;
    private String mMerchantId;
    private String mMerchantName;
    /**
     * Parceled as a single byte.
     */
    private boolean mSignatureRequired;

    /**
     * An empty receipt, filled through the setters by receipts.ReceiptBuilder.
     */
    public Receipt() {
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them, because each read consumes the
     * next value with no field names in the parcel. A field added or moved in one method but not
     * the other shifts every later value. For example, swapping mTipAmount and mCashBackAmount in
     * only one method makes each amount come back in the other's field.
     */
    public Receipt(Parcel in) {
        mMerchantId = in.readString();
        mMerchantName = in.readString();
        mTerminalId = in.readString();
        mTransactionAmount = in.readString();
        mTipAmount = in.readString();
        mCashBackAmount = in.readString();
        mApprovedAmount = in.readString();
        mTransactionId = in.readString();
        mAid = in.readString();
        mApplicationLabel = in.readString();
        mApplicationPreferredName = in.readString();
        mResponseCryptogram = in.readString();
        mCardholderVerificationResult = in.readString();
        mTerminalVerificationResult = in.readString();
        mApprovalCode = in.readString();
        mGatewayResponseMessage = in.readString();
        mGatewayResponseCode = in.readString();
        mTransactionStatusIndicator = in.readString();
        mMaskedPan = in.readString();
        mCardholderName = in.readString();
        mExpiryDate = in.readString();
        mRemainingBalance = in.readString();
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
        mSignatureRequired = in.readByte() != 0;
        // A null time was written as 0, so after a round trip it comes back as a Date at epoch 0,
        // not as null.
        mTransactionTime = new Date(in.readLong());
        mIssuerAuthenticationData = in.readString();
        mTransactionCurrencyCode = in.readString();
        mPanSequenceNumber = in.readString();
        mAppInterchangeProfile = in.readString();
        mTransactionDate = in.readString();
        mAppUsageControl = in.readString();
        mIssuerActionCodeDefault = in.readString();
        mIssuerActionCodeDenial = in.readString();
        mIssuerActionCodeOnline = in.readString();
        mTerminalCountryCode = in.readString();
        mAppCryptogram = in.readString();
        mCryptogramInformationData = in.readString();
        mAppTransactionData = in.readString();
        mUnpredictableNumber = in.readString();
        // The byte indexes values(), so it depends on CardDataSource declaration order. An index
        // outside the array throws. A null source was written as -1 and reads back as null.
        byte cardDataSource = in.readByte();
        mCardDataSource = cardDataSource < 0 ? null : CardDataSource.values()[cardDataSource];
        String cardBrand = in.readString();
        // valueOf matches the constant name written by writeToParcel. A name that is not a
        // CardBrand constant throws IllegalArgumentException, so renaming a constant breaks
        // parcels written before the rename. A null string means no brand was set.
        mCardBrand = cardBrand == null ? null : CardBrand.valueOf(cardBrand);
        String tenderType = in.readString();
        // Decoded the same way as the card brand: by constant name, with null meaning no tender
        // type.
        mTenderType = tenderType == null ? null : TenderType.valueOf(tenderType);
    }

    /**
     * Gets gatewayResponseCode from the gateway.
     *
     * @return is gatewayResponseCode.
     */
    public String getGatewayResponseCode() {
        // Returns the value stored by setGatewayResponseCode or read from a parcel; it is null
        // when neither has happened.
        return mGatewayResponseCode;
    }

    /**
     * Gets gatewayResponseMessage from the gateway.
     *
     * @return is gatewayResponseMessage.
     */
    public String getGatewayResponseMessage() {
        return mGatewayResponseMessage;
    }

    /**
     * The host's approval code.
     */
    public String getAuthorizationCode() {
        // The field is set through setApprovalCode; the getter and the setter use different names
        // for the same value.
        return mApprovalCode;
    }

    /**
     * The host's transaction id (numeric; captures and refunds refer to it).
     */
    public String getTransactionId() {
        // Kept as a string exactly as stored; this class does not check that the value is numeric.
        return mTransactionId;
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    public String getMaskedPan() {
        return mMaskedPan;
    }

    /**
     * Returns the same Date object that setTransactionTime stored, so a caller that mutates it
     * changes this receipt's time.
     */
    public Date getTransactionDateTime() {
        return mTransactionTime;
    }

    /**
     * Returns the brand stored by setCardBrand; the getter and the setter use different names for
     * the same value.
     */
    public CardBrand getCardType() {
        return mCardBrand;
    }

    public void setTransactionTime(Date transactionTime) {
        mTransactionTime = transactionTime;
    }

    public void setMaskedPan(String maskedPan) {
        mMaskedPan = maskedPan;
    }

    public void setCardholderName(String cardholderName) {
        mCardholderName = cardholderName;
    }

    public void setCardBrand(CardBrand cardBrand) {
        mCardBrand = cardBrand;
    }

    public void setCardDataSource(CardDataSource cardDataSource) {
        mCardDataSource = cardDataSource;
    }

    public void setTenderType(TenderType tenderType) {
        mTenderType = tenderType;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    public void setApprovalCode(String approvalCode) {
        mApprovalCode = approvalCode;
    }

    public void setGatewayResponseCode(String gatewayResponseCode) {
        mGatewayResponseCode = gatewayResponseCode;
    }

    public void setGatewayResponseMessage(String gatewayResponseMessage) {
        mGatewayResponseMessage = gatewayResponseMessage;
    }

    public void setCardholderVerificationResult(String cardholderVerificationResult) {
        mCardholderVerificationResult = cardholderVerificationResult;
    }

    @Override
    public String toString() {
        // Prints every field by name, with string fields in single quotes; unset fields print as
        // null. The output includes the masked PAN and the cardholder name.
        return "Receipt{" +
                "mMerchantId='" + mMerchantId + '\'' +
                ", mMerchantName='" + mMerchantName + '\'' +
                ", mTerminalId='" + mTerminalId + '\'' +
                ", mTransactionAmount='" + mTransactionAmount + '\'' +
                ", mTipAmount='" + mTipAmount + '\'' +
                ", mCashBackAmount='" + mCashBackAmount + '\'' +
                ", mApprovedAmount='" + mApprovedAmount + '\'' +
                ", mTransactionId='" + mTransactionId + '\'' +
                ", mAid='" + mAid + '\'' +
                ", mApplicationLabel='" + mApplicationLabel + '\'' +
                ", mApplicationPreferredName='" + mApplicationPreferredName + '\'' +
                ", mResponseCryptogram='" + mResponseCryptogram + '\'' +
                ", mPinStatement=" + mPinStatement +
                ", mCardholderVerificationResult='" + mCardholderVerificationResult + '\'' +
                ", mTerminalVerificationResult='" + mTerminalVerificationResult + '\'' +
                ", mApprovalCode='" + mApprovalCode + '\'' +
                ", mGatewayResponseMessage='" + mGatewayResponseMessage + '\'' +
                ", mGatewayResponseCode='" + mGatewayResponseCode + '\'' +
                ", mCardDataSource=" + mCardDataSource +
                ", mTransactionStatusIndicator='" + mTransactionStatusIndicator + '\'' +
                ", mMaskedPan='" + mMaskedPan + '\'' +
                ", mCardBrand=" + mCardBrand +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mExpiryDate='" + mExpiryDate + '\'' +
                ", mRemainingBalance='" + mRemainingBalance + '\'' +
                ", mIssuerAuthenticationData='" + mIssuerAuthenticationData + '\'' +
                ", mTenderType=" + mTenderType +
                ", mTransactionTime=" + mTransactionTime +
                ", mSignatureRequired=" + mSignatureRequired +
                ", mTransactionCurrencyCode='" + mTransactionCurrencyCode + '\'' +
                ", mPanSequenceNumber='" + mPanSequenceNumber + '\'' +
                ", mAppInterchangeProfile='" + mAppInterchangeProfile + '\'' +
                ", mTransactionDate='" + mTransactionDate + '\'' +
                ", mAppUsageControl='" + mAppUsageControl + '\'' +
                ", mIssuerActionCodeDefault='" + mIssuerActionCodeDefault + '\'' +
                ", mIssuerActionCodeDenial='" + mIssuerActionCodeDenial + '\'' +
                ", mIssuerActionCodeOnline='" + mIssuerActionCodeOnline + '\'' +
                ", mTerminalCountryCode='" + mTerminalCountryCode + '\'' +
                ", mAppCryptogram='" + mAppCryptogram + '\'' +
                ", mCryptogramInformationData='" + mCryptogramInformationData + '\'' +
                ", mAppTransactionData='" + mAppTransactionData + '\'' +
                ", mUnpredictableNumber='" + mUnpredictableNumber + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings, bytes and a long, and no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Defines the wire order that the Parcel constructor must mirror; any field added here
        // needs a read at the same position there.
        dest.writeString(mMerchantId);
        dest.writeString(mMerchantName);
        dest.writeString(mTerminalId);
        dest.writeString(mTransactionAmount);
        dest.writeString(mTipAmount);
        dest.writeString(mCashBackAmount);
        dest.writeString(mApprovedAmount);
        dest.writeString(mTransactionId);
        dest.writeString(mAid);
        dest.writeString(mApplicationLabel);
        dest.writeString(mApplicationPreferredName);
        dest.writeString(mResponseCryptogram);
        dest.writeString(mCardholderVerificationResult);
        dest.writeString(mTerminalVerificationResult);
        dest.writeString(mApprovalCode);
        dest.writeString(mGatewayResponseMessage);
        dest.writeString(mGatewayResponseCode);
        dest.writeString(mTransactionStatusIndicator);
        dest.writeString(mMaskedPan);
        dest.writeString(mCardholderName);
        dest.writeString(mExpiryDate);
        dest.writeString(mRemainingBalance);
        // Encodes the boolean as 1 or 0, because the constructor reads it back as a byte.
        dest.writeByte((byte) (mSignatureRequired ? 1 : 0));
        // Writes 0 for a null time so the reader always finds a long at this position.
        dest.writeLong(mTransactionTime == null ? 0 : mTransactionTime.getTime());
        dest.writeString(mIssuerAuthenticationData);
        dest.writeString(mTransactionCurrencyCode);
        dest.writeString(mPanSequenceNumber);
        dest.writeString(mAppInterchangeProfile);
        dest.writeString(mTransactionDate);
        dest.writeString(mAppUsageControl);
        dest.writeString(mIssuerActionCodeDefault);
        dest.writeString(mIssuerActionCodeDenial);
        dest.writeString(mIssuerActionCodeOnline);
        dest.writeString(mTerminalCountryCode);
        dest.writeString(mAppCryptogram);
        dest.writeString(mCryptogramInformationData);
        dest.writeString(mAppTransactionData);
        dest.writeString(mUnpredictableNumber);
        // Stores the ordinal, so inserting or reordering CardDataSource constants changes what
        // earlier parcels decode to. Null is written as -1.
        dest.writeByte((byte)(mCardDataSource == null ? -1 : mCardDataSource.ordinal()));
        // Stores the constant's name rather than its position, so reordering CardBrand or
        // TenderType constants is harmless, while renaming one is not. A null enum is written as a
        // null string, which the constructor maps back to null.
        dest.writeString(mCardBrand == null ? null : mCardBrand.name());
        dest.writeString(mTenderType == null ? null : mTenderType.name());
    }
}

/*
 * Holds one captured payment card's data and moves it between a database cursor, Android Parcels
 * and getters. Cards are built three ways: the swipe factory goes through the private field
 * constructor, createCreditCardFromCursor reads named columns, and CREATOR reads a Parcel written
 * by writeToParcel. Only the private field constructor records the new card in the static
 * sCurrentCreditCard, and clearCurrentCreditCard resets it to null. The three enum fields are
 * stored in different forms: encryption type by name, device type by ordinal and offline status by
 * its numeric value, and each is decoded back by its own rule.
 */
package com.norsalio.sdk.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsalio.sdk.hardware.enums.EncryptionType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EncryptingDeviceType;
import com.norsalio.sdk.utils.CardHelper;

import net.sqlcipher.Cursor;

public class CreditCard extends BaseCreditCard implements Parcelable {

    private static final String TAG = CreditCard.class.getSimpleName();
    /**
     * Stays zero until a database row id is read from a cursor or set through setRowId.
     */
    private long mRowId = 0;
    private long mCaptureTime;
    private String mName;
    private String mCardNumber;
    private int mCardType;
    private String mZipCode;
    private String mExpirationDate;
    private String mTrack1;
    private String mTrack2;
    /**
     * Kept apart from Track1 and Track2, and filled only by the swipe factory, the cursor loader
     * and the Parcel constructor.
     */
    private String mEmulatedTrackData;
    private String mKsn;
    /**
     * These defaults apply to the no-argument constructor and to cursor rows that lack the
     * matching columns: not encrypted, unknown device type and OFFLINE status.
     */
    private EncryptionType mEncryptionType = EncryptionType.NONE;
    private EncryptingDeviceType mEncryptingDeviceType = EncryptingDeviceType.Unknown;
    private String mTag;
    private CaptureOfflineStatus mCaptureOfflineStatus = CaptureOfflineStatus.OFFLINE;

    private long mPayerID;

    private String mPaymentMethodID;

    /**
     * Set by the private field constructor, so each swipe-created card replaces the previous one;
     * cards built from a cursor or a Parcel leave it unchanged.
     */
    private static CreditCard sCurrentCreditCard;

    /**
     * Drops the static reference set by the last swipe-created card; later cursor or Parcel loads
     * do not set it again.
     */
    public static void clearCurrentCreditCard() {
        CreditCard.sCurrentCreditCard = null;
    }

    public CreditCard() {
    }

    /**
     * Derives mCardType from the number through CardHelper and registers this instance as the
     * current card; the other values are stored as given.
     */
    private CreditCard(String number, String name, long captureTime, String zipCode, String expirationDate) {
        mCardNumber = number;
        mName = name;
        mCaptureTime = captureTime;
        mZipCode = zipCode;
        mExpirationDate = expirationDate;
        mCardType = CardHelper.getCreditCardType(number);

        CreditCard.sCurrentCreditCard = this;
    }

    private static CreditCard createCreditCardInfoSwipe(String track1, String track2, String name, String cardNumber, String expirationDate, String ksn, long captureTime, EncryptionType encryptionType, String emulatedTrackData, EncryptingDeviceType encryptingDeviceType) {
        // Swipe captures always get an empty zip code; the emulated track and device type are
        // assigned directly because this class has no setters for them.
        CreditCard card =  new CreditCard(cardNumber, name, captureTime, "", expirationDate);
        card.setTrack1(track1);
        card.setTrack2(track2);
        card.setKsn(ksn);
        card.setEncryptionType(encryptionType);
        card.mEmulatedTrackData = emulatedTrackData;
        card.mEncryptingDeviceType = encryptingDeviceType;
        return card;
    }

    public static CreditCard createCreditCardInfoSwipe(String track1, String track2, String name, String cardNumber, String expirationDate, String ksn, EncryptionType encryptionType, String emulatedTrackData, EncryptingDeviceType encryptingDeviceType) {
        // Stamps the capture time with the current wall-clock milliseconds, so callers cannot
        // choose it here; setCaptureTime can change it afterwards.
        return createCreditCardInfoSwipe(track1, track2, name, cardNumber, expirationDate, ksn, System.currentTimeMillis(), encryptionType, emulatedTrackData, encryptingDeviceType);
    }

    public static CreditCard createCreditCardFromCursor(Cursor cursor) {
        // Uses the no-argument constructor, so loading from the database never changes the current
        // card.
        CreditCard creditCard = new CreditCard();
        // getColumnIndex returns -1 for a column missing from the query, and the field then keeps
        // its default, so a cursor over only some of the columns still yields a card.
        int index = cursor.getColumnIndex("rowid");
        if (index != -1) {
            creditCard.mRowId = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("CaptureTime");
        if (index != -1) {
            creditCard.mCaptureTime = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("CardHolderName");
        if (index != -1) {
            creditCard.mName = cursor.getString(index);
        }

        index = cursor.getColumnIndex("CardNumber");
        if (index != -1) {
            creditCard.mCardNumber = cursor.getString(index);
        }

        index = cursor.getColumnIndex("CardType");
        if (index != -1) {
            creditCard.mCardType = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("Zip");
        if (index != -1) {
            creditCard.mZipCode = cursor.getString(index);
        }

        index = cursor.getColumnIndex("ExpirationDate");
        if (index != -1) {
            creditCard.mExpirationDate = cursor.getString(index);
        }

        index = cursor.getColumnIndex("Track1");
        if (index != -1) {
            creditCard.mTrack1 = cursor.getString(index);
        }

        index = cursor.getColumnIndex("Track2");
        if (index != -1) {
            creditCard.mTrack2 = cursor.getString(index);
        }

        index = cursor.getColumnIndex("EmulatedTrack");
        if (index != -1) {
            creditCard.mEmulatedTrackData = cursor.getString(index);
        }

        index = cursor.getColumnIndex("KSN");
        if (index != -1) {
            creditCard.mKsn = cursor.getString(index);
        }

        index = cursor.getColumnIndex("EncryptionType");
        if (index != -1) {
            // A stored name that matches no EncryptionType constant, or a null column, falls back
            // to NONE instead of failing the load.
            try {
                creditCard.mEncryptionType = EncryptionType.valueOf(cursor.getString(index));
            } catch (IllegalArgumentException | NullPointerException e) {
                creditCard.mEncryptionType = EncryptionType.NONE;
            }
        }

        index = cursor.getColumnIndex("NorsalioReaderType");
        if (index != -1) {
            // The column holds the enum ordinal, as writeToParcel does, so reordering or removing
            // EncryptingDeviceType constants would change which type existing rows map to.
            creditCard.mEncryptingDeviceType = EncryptingDeviceType.values()[cursor.getInt(index)];
        }

        index = cursor.getColumnIndex("CrediCardTag");
        if (index != -1) {
            creditCard.mTag = cursor.getString(index);
        }

        index = cursor.getColumnIndex("CaptureOffline");
        if (index != -1) {
            // Stored as the status value, not the ordinal; for example 0 reads back as SYNCED and
            // an unrecognised number as OFFLINE.
            creditCard.mCaptureOfflineStatus = CaptureOfflineStatus.parseInt(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("PayerId");
        if (index != -1) {
            creditCard.mPayerID = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("PaymentMethodId");
        if (index != -1) {
            creditCard.mPaymentMethodID = cursor.getString(index);
        }
        return creditCard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CaptureOfflineStatus getCaptureOfflineStatus() {
        return mCaptureOfflineStatus;
    }

    public long getCaptureTime() {
        return mCaptureTime;
    }

    /* (non-Javadoc)
     * @see com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard#getCardHolderName()
     */
    @Override
    public String getCardHolderName() {
        return mName;
    }

    /* (non-Javadoc)
     * @see com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard#getCardNumber()
     */
    @Override
    public String getCardNumber() {
        return mCardNumber;
    }

    public int getCardType() {
        return mCardType;
    }

    public String getEmulatedTrackData() {
        return mEmulatedTrackData;
    }

    public EncryptingDeviceType getEncryptingDeviceType() {
        return mEncryptingDeviceType;
    }

    public EncryptionType getEncryptionType() {
        return mEncryptionType;
    }

    /* (non-Javadoc)
     * @see com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard#getExpirationDate()
     */
    @Override
    public String getExpirationDate() {
        return mExpirationDate;
    }

    public String getKsn() {
        return mKsn;
    }

    public long getPayerID() {
        return mPayerID;
    }

    public String getPaymentMethodID() {
        return mPaymentMethodID;
    }

    public long getRowId() {
        return mRowId;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    public String getTrack1() {
        return mTrack1;
    }

    public String getTrack2() {
        return mTrack2;
    }

    public String getZipCode() {
        return mZipCode;
    }

    public void setCaptureOfflineStatus(CaptureOfflineStatus captureOfflineStatus) {
        mCaptureOfflineStatus = captureOfflineStatus;
    }

    public void setCaptureTime(long captureTime) {
        mCaptureTime = captureTime;
    }

    public void setEncryptionType(EncryptionType encryptionType) {
        mEncryptionType = encryptionType;
    }

    public void setKsn(String ksn) {
        this.mKsn = ksn;
    }

    public void setPayerID(long payerID) {
        mPayerID = payerID;
    }

    public void setPaymentMethodID(String paymentMethodID) {
        mPaymentMethodID = paymentMethodID;
    }

    public void setRowId(long rowId) {
        mRowId = rowId;
    }

    public void setTrack1(String track1) {
        mTrack1 = track1;
    }

    public void setTrack2(String track2) {
        mTrack2 = track2;
    }

    @Override
    public String toString() {
        return "CreditCard [rowID=" + mRowId + ", CaptureTime=" + mCaptureTime + ", Name=" + mName + ", CardNumber="
                + mCardNumber + ", CardType=" + mCardType + ", ZipCode=" + mZipCode + ", ExpirationDate="
                + mExpirationDate + ", CaptureOfflineStatus=" + mCaptureOfflineStatus + "]";
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel reads are positional, so this write order must match the Parcel constructor
        // exactly; the expiration date comes before the zip code, and any new field must sit at
        // the same position in both methods.
        dest.writeLong(mRowId);
        dest.writeLong(mCaptureTime);
        dest.writeString(mName);
        dest.writeString(mCardNumber);
        dest.writeInt(mCardType);
        dest.writeString(mExpirationDate);
        dest.writeString(mZipCode);
        dest.writeString(mTrack1);
        dest.writeString(mTrack2);
        dest.writeString(mEmulatedTrackData);
        dest.writeString(mKsn);
        // Encryption type is sent by name and device type by ordinal, the same forms the cursor
        // columns use.
        dest.writeString(mEncryptionType.name());
        dest.writeInt(mEncryptingDeviceType.ordinal());
        dest.writeString(mTag);
        // Writes the status's own number rather than its ordinal, so parseInt can decode it on the
        // other side.
        dest.writeInt(mCaptureOfflineStatus.value);
        dest.writeLong(mPayerID);
        dest.writeString(mPaymentMethodID);
    }

    // creator for Parcelable interface.
    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {

        @Override
        public CreditCard createFromParcel(Parcel source) {
            // Delegates to the private Parcel constructor, which does not touch
            // sCurrentCreditCard.
            return new CreditCard(source);
        }

        @Override
        public CreditCard[] newArray(int size) {
            // Returns an array of nulls of the requested size, for the framework to fill.
            return new CreditCard[size];
        }
    };

    // private constructor used by parcelable interface.
    private CreditCard(Parcel p) {
        mRowId = p.readLong();
        mCaptureTime = p.readLong();
        mName = p.readString();
        mCardNumber = p.readString();
        mCardType = p.readInt();
        mExpirationDate = p.readString();
        mZipCode = p.readString();
        mTrack1 = p.readString();
        mTrack2 = p.readString();
        mEmulatedTrackData = p.readString();
        mKsn = p.readString();
        // A null string from the parcel makes valueOf throw NullPointerException; that case and an
        // unknown name are both caught here and give NONE.
        try {
            mEncryptionType = EncryptionType.valueOf(p.readString());
        } catch (IllegalArgumentException | NullPointerException e) {
            mEncryptionType = EncryptionType.NONE;
        }
        // Reads the ordinal written by writeToParcel, so both sides depend on the same
        // EncryptingDeviceType constant order.
        mEncryptingDeviceType = EncryptingDeviceType.values()[p.readInt()];
        mTag = p.readString();
        // Decodes by value through parseInt, so a number outside the four known values becomes
        // OFFLINE.
        mCaptureOfflineStatus = CaptureOfflineStatus.parseInt(p.readInt());
        mPayerID = p.readLong();
        mPaymentMethodID = p.readString();
    }

    /**
     * The integer given to each constant, not its ordinal, is what the cursor and Parcel paths
     * store, so constants can be reordered but their numbers must stay fixed.
     */
    public enum CaptureOfflineStatus {

        OFFLINE(1),
        SYNCED(0),
        FAILED(-1),
        NONE(-2);

        /**
         * The stored form of the status; parseInt turns it back into a constant.
         */
        public final int value;

        CaptureOfflineStatus(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in declaration order for one whose value equals n, and returns
         * OFFLINE when none matches; for example parseInt(-2) returns NONE, while parseInt(7)
         * finds nothing and returns OFFLINE.
         */
        public static CaptureOfflineStatus parseInt(int n) {
            CaptureOfflineStatus item = CaptureOfflineStatus.OFFLINE;
            CaptureOfflineStatus[] values = CaptureOfflineStatus.values();

            for (CaptureOfflineStatus captureOfflineStatus : values) {
                if (captureOfflineStatus.value == n) {
                    item = captureOfflineStatus;
                    break;
                }
            }
            return item;
        }
    }

}

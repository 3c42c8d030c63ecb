/*
 * Carries one offline-tokenized card as read-only values: every field is private and exposed only
 * through a getter, so this class offers no way to change an instance once it exists. Unset
 * reference fields read as null, numeric fields as 0 and captureOffline as false.
 */
package app.entities;

import java.util.Date;

/**
 * A card tokenized while offline (one row of the saf_tokenized_card table); only the purge reads
 * the table.
 */
public class SafTokenizedCard {
    private String id;
    /**
     * Held as a Date; DateConverter turns such values into epoch milliseconds for the SAF database
     * and keeps null as null.
     */
    private Date captureTime;
    private String cardHolderName;
    private String cardNumber;
    /**
     * cardType, encryptionType and terminalType are bare int codes whose meanings are not defined
     * in this class.
     */
    private int cardType;
    private String expirationDate;
    private String zipCode;
    private String track1;
    private String track2;
    private String track3;
    private String emulatedTrack;
    private String ksn;
    private int encryptionType;
    private int terminalType;
    private boolean captureOffline;
    private String creditCardTag;
    /**
     * A primitive long, so an unset payer reads as 0 rather than null.
     */
    private long payerId;
    private String paymentMethodId;

    public String getId() {
        return id;
    }

    public Date getCaptureTime() {
        return captureTime;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getCardType() {
        return cardType;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    public String getEmulatedTrack() {
        return emulatedTrack;
    }

    public String getKsn() {
        return ksn;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public boolean isCaptureOffline() {
        return captureOffline;
    }

    public String getCreditCardTag() {
        return creditCardTag;
    }

    public long getPayerId() {
        return payerId;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }
}

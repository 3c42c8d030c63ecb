/*
 * Collects the card data of one payment: the number, CVV2, expiry and holder name, the three
 * tracks with their key serial number, the source of the data, the verification result and an
 * Address. Getters and setters pass values through unchanged, so fields that a given source does
 * not fill stay null.
 */
package com.norvivan.payments.library.domain;

import com.norsalio.sdk.transaction.enums.CardDataSource;

/**
 * Card data read by a terminal or keyed in by the merchant.
 */
public class CardData {
    /**
     * The number as given, unmasked. For display, CardHelper.maskCardNumber("4111111111111111")
     * gives "4111 11** **** 1111".
     */
    private String pan;
    private String cvv2;
    private String expirationDate;
    private String cardholderName;
    private String track1;
    private String track2;
    private String track3;
    private String ksn;
    /**
     * Nothing in this class ties the source to which fields are filled. A keyed card and a read
     * one may each leave other fields null.
     */
    private CardDataSource cardDataSource;
    private String cvmResult;
    /**
     * Address holds only a postal code, so this field carries at most a postal code.
     */
    private Address cardholderAddress;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCvv2() {
        return cvv2;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    /**
     * MMYY, as keyed or read from the track.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Stored as given. No MMYY format check happens here, so a value such as "125" or null is kept
     * too.
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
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

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public CardDataSource getCardDataSource() {
        return cardDataSource;
    }

    public void setCardDataSource(CardDataSource cardDataSource) {
        this.cardDataSource = cardDataSource;
    }

    public String getCvmResult() {
        return cvmResult;
    }

    public void setCvmResult(String cvmResult) {
        this.cvmResult = cvmResult;
    }

    public Address getCardholderAddress() {
        return cardholderAddress;
    }

    public void setCardholderAddress(Address cardholderAddress) {
        this.cardholderAddress = cardholderAddress;
    }
}

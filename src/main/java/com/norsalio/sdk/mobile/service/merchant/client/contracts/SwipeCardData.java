package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * What a reader read from a card: the tracks with their key serial number, and the card number,
 * expiry (MMYY) and name taken from them.
 */
public class SwipeCardData {
    private String Track1;
    private String Track2;
    private String Ksn;
    private String CardNumber;
    private String ExpirationDate;
    private String Name;

    public String getTrack1() {
        return Track1;
    }

    public void setTrack1(String track1) {
        Track1 = track1;
    }

    public String getTrack2() {
        return Track2;
    }

    public void setTrack2(String track2) {
        Track2 = track2;
    }

    public String getKsn() {
        return Ksn;
    }

    public void setKsn(String ksn) {
        Ksn = ksn;
    }

    public String getCardNumber() {
        return CardNumber;
    }

    public void setCardNumber(String cardNumber) {
        CardNumber = cardNumber;
    }

    public String getExpirationDate() {
        return ExpirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        ExpirationDate = expirationDate;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}

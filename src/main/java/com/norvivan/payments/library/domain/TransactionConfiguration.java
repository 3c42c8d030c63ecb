/*
 * Mutable bean of card entry switches and locale codes. The four booleans start false, so each
 * option is off until its setter turns it on, while country and currency start as null.
 */
package com.norvivan.payments.library.domain;

import enums.CountryCode;
import payment.codes.CurrencyCode;

/**
 * Card entry options and currency handed to the terminal controller.
 */
public class TransactionConfiguration {
    private boolean chipEnabled;
    private boolean magStripeEnabled;
    private boolean manualEntryEnabled;
    private boolean userConfirmationForHostProcessingEnabled;
    /**
     * Country and currency are stored separately and never compared, so a mismatched pair is
     * accepted.
     */
    private CountryCode countryCode;
    private CurrencyCode currencyCode;

    public boolean isChipEnabled() {
        return chipEnabled;
    }

    public void setChipEnabled(boolean chipEnabled) {
        this.chipEnabled = chipEnabled;
    }

    public boolean isMagStripeEnabled() {
        return magStripeEnabled;
    }

    public void setMagStripeEnabled(boolean magStripeEnabled) {
        this.magStripeEnabled = magStripeEnabled;
    }

    public boolean isManualEntryEnabled() {
        return manualEntryEnabled;
    }

    public void setManualEntryEnabled(boolean manualEntryEnabled) {
        this.manualEntryEnabled = manualEntryEnabled;
    }

    public boolean isUserConfirmationForHostProcessingEnabled() {
        return userConfirmationForHostProcessingEnabled;
    }

    /**
     * The parameter name differs from the field name, but the setter still only stores the flag.
     */
    public void setUserConfirmationForHostProcessingEnabled(boolean enabled) {
        this.userConfirmationForHostProcessingEnabled = enabled;
    }

    public CountryCode getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(CountryCode countryCode) {
        this.countryCode = countryCode;
    }

    public CurrencyCode getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(CurrencyCode currencyCode) {
        this.currencyCode = currencyCode;
    }
}

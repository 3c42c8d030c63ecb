/*
 * Holds the app's answer to one cardholder prompt. The interaction type is fixed when the object
 * is built, and the other members are optional answers: a selected index, three confirmations,
 * host data, commercial data and amounts. The setters for the Boolean answers take a primitive
 * boolean, so once set an answer can no longer become null. The nested
 * HostProcessingAdditionalData bundles receipt details for host processing.
 */
package com.norvivan.payments.library.domain;

import types.CardholderInteractionResultType;

/**
 * The app's answer to a CardholderInteractionRequest. Unset Boolean answers stay null.
 */
public class CardholderInteractionResult {
    /**
     * Final and set only by the constructor, so a result cannot change its type after creation.
     */
    private final CardholderInteractionResultType cardholderInteractionType;
    /**
     * A primitive int, so an index that was never set reads 0, the same as choosing the first
     * entry.
     */
    private int selectedAidIndex;
    private Boolean finalAmountConfirmed;
    private Boolean networkUnavailable;
    private Boolean continueHostProcessingConfirmed;
    private HostProcessingAdditionalData hostProcessingAdditionalData;
    private CommercialCardData commercialCardData;
    private Long finalAmount;
    private Long cashbackAmount;
    private Long tipAmount;

    public CardholderInteractionResult(CardholderInteractionResultType type) {
        this.cardholderInteractionType = type;
    }

    public CardholderInteractionResultType getCardholderInteractionType() {
        return cardholderInteractionType;
    }

    public int getSelectedAidIndex() {
        return selectedAidIndex;
    }

    public void setSelectedAidIndex(int selectedAidIndex) {
        this.selectedAidIndex = selectedAidIndex;
    }

    public Boolean getFinalAmountConfirmed() {
        return finalAmountConfirmed;
    }

    /**
     * The primitive argument is autoboxed, so after any call the getter returns TRUE or FALSE,
     * never null.
     */
    public void setFinalAmountConfirmed(boolean finalAmountConfirmed) {
        this.finalAmountConfirmed = finalAmountConfirmed;
    }

    public Boolean getNetworkUnavailable() {
        return networkUnavailable;
    }

    public void setNetworkUnavailable(boolean networkUnavailable) {
        this.networkUnavailable = networkUnavailable;
    }

    /**
     * Null when not set; the terminal then proceeds.
     */
    public Boolean getContinueHostProcessingConfirmed() {
        return continueHostProcessingConfirmed;
    }

    /**
     * Passing false makes the getter return FALSE, which is distinct from the null left when this
     * setter is never called.
     */
    public void setContinueHostProcessingConfirmed(boolean confirmed) {
        this.continueHostProcessingConfirmed = confirmed;
    }

    public HostProcessingAdditionalData getHostProcessingAdditionalData() {
        return hostProcessingAdditionalData;
    }

    public void setHostProcessingAdditionalData(HostProcessingAdditionalData data) {
        this.hostProcessingAdditionalData = data;
    }

    public CommercialCardData getCommercialCardData() {
        return commercialCardData;
    }

    public Long getFinalAmount() {
        return finalAmount;
    }

    public Long getCashbackAmount() {
        return cashbackAmount;
    }

    public Long getTipAmount() {
        return tipAmount;
    }

    /**
     * Receipt details the cardholder gave before host processing.
     */
    public static class HostProcessingAdditionalData {
        private String invoiceNumber;
        private String postalCode;
        private String email;
        /**
         * Only a location string. This class never reads or checks the file.
         */
        private String signatureFileLocation;
        /**
         * Boxed so that an unset value is null. The setter accepts null, which returns the value
         * to unset.
         */
        private Boolean generateToken;

        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        public void setInvoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getSignatureFileLocation() {
            return signatureFileLocation;
        }

        public void setSignatureFileLocation(String signatureFileLocation) {
            this.signatureFileLocation = signatureFileLocation;
        }

        /**
         * Unset counts as false.
         */
        public boolean isGenerateToken() {
            // Checks for null before unboxing, because unboxing a null Boolean throws
            // NullPointerException.
            return generateToken != null && generateToken;
        }

        public void setGenerateToken(Boolean generateToken) {
            this.generateToken = generateToken;
        }
    }
}

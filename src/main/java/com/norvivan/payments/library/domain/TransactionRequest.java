/*
 * Mutable request bean that the caller fills field by field before a transaction runs. Nothing
 * here checks that the fields fit together. A request holding both keyed card data and a token,
 * one with no total, or one whose tip exceeds its total is stored without complaint. Boxed amounts
 * default to null and primitive flags to false.
 */
package com.norvivan.payments.library.domain;

import com.norsalio.sdk.transaction.enums.TenderType;

import types.TransactionType;

/**
 * What the app asks TransactionManager to do: type, amounts, card source (keyed card, token or a
 * terminal read) and the references of an earlier transaction.
 */
public class TransactionRequest {
    private TransactionType transactionType;
    private TenderType tenderType;
    private CardData keyedCardData;
    private String token;
    /**
     * Amounts are boxed Long, so each may be null, meaning not set. No unit is fixed here and none
     * is checked against total; a cashBack of 500 with a total of 100 passes.
     */
    private Long total;
    private Long tip;
    private Long cashBack;
    private Long tax;
    private String taxCategory;
    private String gatewayTransactionId;
    private String posReferenceNumber;
    private Address address;
    /**
     * Primitive flags start false, unlike the boxed amounts, which start null.
     */
    private boolean generateToken;
    private String invoiceNumber;
    private String emailAddress;
    private String operatingUserId;
    private String cardHolderId;
    /**
     * The array is stored and returned by reference, so editing it after setSignatureBitmap also
     * changes the request.
     */
    private int[] signatureBitmap;
    private boolean networkUnavailable;

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public TenderType getTenderType() {
        return tenderType;
    }

    public void setTenderType(TenderType tenderType) {
        this.tenderType = tenderType;
    }

    public CardData getKeyedCardData() {
        return keyedCardData;
    }

    /**
     * Keyed card data and token are independent fields; setting one does not clear the other.
     */
    public void setKeyedCardData(CardData keyedCardData) {
        this.keyedCardData = keyedCardData;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns null when the total was never set, so unboxing the result into a long would throw
     * NullPointerException.
     */
    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getTip() {
        return tip;
    }

    public void setTip(Long tip) {
        this.tip = tip;
    }

    public Long getCashBack() {
        return cashBack;
    }

    public void setCashBack(Long cashBack) {
        this.cashBack = cashBack;
    }

    public Long getTax() {
        return tax;
    }

    public void setTax(Long tax) {
        this.tax = tax;
    }

    public String getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(String taxCategory) {
        this.taxCategory = taxCategory;
    }

    public String getGatewayTransactionId() {
        return gatewayTransactionId;
    }

    public void setGatewayTransactionId(String gatewayTransactionId) {
        this.gatewayTransactionId = gatewayTransactionId;
    }

    public String getPosReferenceNumber() {
        return posReferenceNumber;
    }

    public void setPosReferenceNumber(String posReferenceNumber) {
        this.posReferenceNumber = posReferenceNumber;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public boolean isGenerateToken() {
        return generateToken;
    }

    public void setGenerateToken(boolean generateToken) {
        this.generateToken = generateToken;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getOperatingUserId() {
        return operatingUserId;
    }

    public void setOperatingUserId(String operatingUserId) {
        this.operatingUserId = operatingUserId;
    }

    public String getCardHolderId() {
        return cardHolderId;
    }

    public void setCardHolderId(String cardHolderId) {
        this.cardHolderId = cardHolderId;
    }

    public int[] getSignatureBitmap() {
        return signatureBitmap;
    }

    public void setSignatureBitmap(int[] signatureBitmap) {
        this.signatureBitmap = signatureBitmap;
    }

    public boolean isNetworkUnavailable() {
        return networkUnavailable;
    }

    public void setNetworkUnavailable(boolean networkUnavailable) {
        this.networkUnavailable = networkUnavailable;
    }
}

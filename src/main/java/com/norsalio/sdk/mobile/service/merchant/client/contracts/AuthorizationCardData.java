/*
 * Describes the payment part of an authorization: amount, tax amount, currency, invoice number,
 * two free-text comments and a merchant profile id. The fields are plain storage with no
 * validation, so unset numbers stay 0 and unset objects stay null.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import payment.codes.CurrencyCode;

public class AuthorizationCardData {
    /**
     * Amount is a long while TaxAmount is an int, and this class fixes no unit for either.
     */
    private long Amount;
    private String Comment1;
    private String Comment2;
    /**
     * The field shares its name with its type, and Java keeps type and variable names apart, so
     * declarations still resolve to the type; in an expression such as CurrencyCode.someMember
     * inside this class, the name means the field, not the type.
     */
    private CurrencyCode CurrencyCode;
    private String InvoiceNumber;
    private long MerchantProfileId;
    private int TaxAmount;

    public long getAmount() {
        return Amount;
    }

    public String getComment1() {
        return Comment1;
    }

    public String getComment2() {
        return Comment2;
    }

    public CurrencyCode getCurrencyCode() {
        return CurrencyCode;
    }

    public String getInvoiceNumber() {
        return InvoiceNumber;
    }

    public long getMerchantProfileId() {
        return MerchantProfileId;
    }

    public int getTaxAmount() {
        return TaxAmount;
    }

    public void setAmount(long amount) {
        Amount = amount;
    }

    public void setComment1(String comment1) {
        Comment1 = comment1;
    }

    public void setComment2(String comment2) {
        Comment2 = comment2;
    }

    public void setCurrencyCode(CurrencyCode currencyCode) {
        CurrencyCode = currencyCode;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        InvoiceNumber = invoiceNumber;
    }

    public void setMerchantProfileId(long merchantProfileId) {
        MerchantProfileId = merchantProfileId;
    }

    public void setTaxAmount(int taxAmount) {
        TaxAmount = taxAmount;
    }
}

/*
 * Request body that norsalioToNorsalioTransfer posts under the path segment
 * "NorsalioToNorsalioTransfer". It only holds values: amount and currency, whether to store the
 * payment method, the merchant profile and invoice number, and two nested data objects. Primitive
 * fields always serialize, so ShouldStore goes out as false and Amount as 0 when unset.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;
import payment.codes.CurrencyCode;

/**
 * Sends money to another account holder; the currency travels as its numeric code.
 */
public class ExternalNorsaLioToNorsaLioRequest extends SessionValidationRequest {
    /**
     * Amount is an int, unlike the long amounts of the capture request, so it cannot exceed
     * 2,147,483,647 units.
     */
    private int Amount;
    /**
     * The field shares its type's name. In expressions the name means the field, and in type
     * positions it still means payment.codes.CurrencyCode.
     */
    private CurrencyCode CurrencyCode;
    private boolean ShouldStore;
    private String MerchantProfileId;
    private String InvoiceNumber;
    /**
     * The field name is longer than its type and accessor names suggest, and Gson reads it as it
     * stands.
     */
    private NorsaLioToNorsaLioAddData ExternalPaymentMethodNorsaLioToNorsaLioAddData;
    private NorsalioToNorsalioBillingData NorsalioToNorsalioBillingData;

    public int getAmount() {
        return Amount;
    }

    public void setAmount(int amount) {
        Amount = amount;
    }

    public CurrencyCode getCurrencyCode() {
        return CurrencyCode;
    }

    public void setCurrencyCode(CurrencyCode currencyCode) {
        CurrencyCode = currencyCode;
    }

    public boolean getShouldStore() {
        return ShouldStore;
    }

    public void setShouldStore(boolean shouldStore) {
        ShouldStore = shouldStore;
    }

    public String getMerchantProfileId() {
        return MerchantProfileId;
    }

    public void setMerchantProfileId(String merchantProfileId) {
        MerchantProfileId = merchantProfileId;
    }

    public String getInvoiceNumber() {
        return InvoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        InvoiceNumber = invoiceNumber;
    }

    public NorsaLioToNorsaLioAddData getExternalPaymentMethodNorsaLioToNorsaLioAddData() {
        return ExternalPaymentMethodNorsaLioToNorsaLioAddData;
    }

    public void setExternalPaymentMethodNorsaLioToNorsaLioAddData(NorsaLioToNorsaLioAddData externalPaymentMethodNorsaLioToNorsaLioAddData) {
        ExternalPaymentMethodNorsaLioToNorsaLioAddData = externalPaymentMethodNorsaLioToNorsaLioAddData;
    }

    public NorsalioToNorsalioBillingData getNorsalioToNorsalioBillingData() {
        return NorsalioToNorsalioBillingData;
    }

    public void setNorsalioToNorsalioBillingData(NorsalioToNorsalioBillingData norsalioToNorsalioBillingData) {
        NorsalioToNorsalioBillingData = norsalioToNorsalioBillingData;
    }
}

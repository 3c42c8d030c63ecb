package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Amount and reference of a ProcessAndStoreCardSwipeRequest (0 when the card is only stored).
 */
public class ProcessCardData {
    private long Amount;
    private String InvoiceNumber;

    public long getAmount() {
        return Amount;
    }

    public void setAmount(long amount) {
        Amount = amount;
    }

    public String getInvoiceNumber() {
        return InvoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        InvoiceNumber = invoiceNumber;
    }
}

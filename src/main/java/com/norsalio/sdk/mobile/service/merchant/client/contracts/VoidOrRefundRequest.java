/*
 * Adds to SessionValidationRequest the amount, the invoice number and the number of the
 * transaction to void or refund.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

/**
 * Voids or refunds part of the transaction whose number is AttemptNumber.
 */
public class VoidOrRefundRequest extends SessionValidationRequest {
    /**
     * An int, unlike the long amounts in SendInvoiceRequest and TransactionData, so the largest
     * amount it holds is 2147483647 cents.
     */
    private int Amount;
    private String InvoiceNumber;
    private int AttemptNumber;

    public int getAmount() {
        return Amount;
    }

    public void setAmount(int amount) {
        Amount = amount;
    }

    public String getInvoiceNumber() {
        return InvoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        InvoiceNumber = invoiceNumber;
    }

    public int getAttemptNumber() {
        return AttemptNumber;
    }

    public void setAttemptNumber(int attemptNumber) {
        AttemptNumber = attemptNumber;
    }
}

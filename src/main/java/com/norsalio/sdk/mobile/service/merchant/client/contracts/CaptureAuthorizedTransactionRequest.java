/*
 * Request body that Gson serializes for captureAuthorizedTransaction. It only holds values and
 * does not check which case is filled: AttemptNumber for an earlier authorization, or PayerId with
 * PaymentMethodId for a stored card. The caller must set the matching fields.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

/**
 * Settles an authorization (AttemptNumber) for its final amount and tip, or, with PayerId and
 * PaymentMethodId instead, charges a stored card.
 */
public class CaptureAuthorizedTransactionRequest extends SessionValidationRequest {
    /**
     * Primitive fields are always written, so an unset AttemptNumber goes out as 0, like Amount
     * and TipAmount.
     */
    private int AttemptNumber;
    private long Amount;
    /**
     * TipAmount is a separate field, and nothing here adds it to Amount.
     */
    private long TipAmount;
    /**
     * PayerId is a String here, while EditStoredCardRequest carries it as a long, so callers
     * converting between the two must keep the digits intact.
     */
    private String PayerId;
    private String PaymentMethodId;
    /**
     * This uses CaptureBillingData, a different type from the BillingData of the authorization
     * requests.
     */
    private CaptureBillingData BillingData;
    private FullTransactionData FullTransactionData;

    public int getAttemptNumber() {
        return AttemptNumber;
    }

    public void setAttemptNumber(int attemptNumber) {
        AttemptNumber = attemptNumber;
    }

    public long getAmount() {
        return Amount;
    }

    public void setAmount(long amount) {
        Amount = amount;
    }

    public long getTipAmount() {
        return TipAmount;
    }

    public void setTipAmount(long tipAmount) {
        TipAmount = tipAmount;
    }

    public String getPayerId() {
        return PayerId;
    }

    public void setPayerId(String payerId) {
        PayerId = payerId;
    }

    public String getPaymentMethodId() {
        return PaymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        PaymentMethodId = paymentMethodId;
    }

    public CaptureBillingData getBillingData() {
        return BillingData;
    }

    public void setBillingData(CaptureBillingData billingData) {
        BillingData = billingData;
    }

    public FullTransactionData getFullTransactionData() {
        return FullTransactionData;
    }

    public void setFullTransactionData(FullTransactionData fullTransactionData) {
        FullTransactionData = fullTransactionData;
    }
}

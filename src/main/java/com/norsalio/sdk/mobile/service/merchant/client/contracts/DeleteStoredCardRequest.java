/*
 * Request to delete one stored payment method, found by payer profile id and payment method id,
 * carrying the session validation inherited from SessionValidationRequest.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

public class DeleteStoredCardRequest extends SessionValidationRequest {
    public long PayerId; //The profile the payment method belongs to
    public String PaymentMethodId; //The payment method being deleted
    public long getPayerId() {
        return PayerId;
    }

    public String getPaymentMethodId() {
        return PaymentMethodId;
    }

    /**
     * Both fields are also public, so callers can set them directly without these setters.
     */
    public void setPayerId(long payerId) {
        PayerId = payerId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        PaymentMethodId = paymentMethodId;
    }
}

package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Adds payer and payment method IDs to the transaction response; both stay null until their
 * setters are called.
 */
public class ProcessAndStoreCardSwipeResponse extends BaseTransactionResponse {

	/** ID from the instance of the payer */
	private String PayerId;
	
	/** ID from the instance of the payment method */
	private String PaymentMethodId;

	public String getPayerId() {
		return PayerId;
	}

	public String getPaymentMethodId() {
		return PaymentMethodId;
	}

	public void setPayerId(String payerId) {
		PayerId = payerId;
	}

	public void setPaymentMethodId(String paymentMethodId) {
		PaymentMethodId = paymentMethodId;
	}
}

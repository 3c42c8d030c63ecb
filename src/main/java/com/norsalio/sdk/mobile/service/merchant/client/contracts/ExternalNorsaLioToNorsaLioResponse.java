/*
 * Response that adds a payment method ID and a payment type to what BaseResponse holds. Both
 * strings stay null until set, because the accessors only read and assign the fields.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

public class ExternalNorsaLioToNorsaLioResponse extends BaseResponse {

	private String PaymentMethodId;
	private String PaymentType;
	
	public String getPaymentMethodId() {
		return PaymentMethodId;
	}

	public String getPaymentType() {
		return PaymentType;
	}

	public void setPaymentMethodId(String paymentMethodId) {
		PaymentMethodId = paymentMethodId;
	}

	public void setPaymentType(String paymentType) {
		PaymentType = paymentType;
	}

}

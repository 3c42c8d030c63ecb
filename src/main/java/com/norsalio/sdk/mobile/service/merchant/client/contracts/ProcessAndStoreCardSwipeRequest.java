/*
 * Request that bundles card processing, swipe, billing and full transaction data on top of the
 * session validation fields. Each part is a separate object stored by reference and stays null
 * until set. Nothing here checks that any part is present.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

public class ProcessAndStoreCardSwipeRequest extends SessionValidationRequest {

    /** Data related to the card being processed */
	private ProcessCardData ProcessCardData;
	
	/** Data containing the swipe */
	private SwipeCardData SwipeCardData;
	
	/** tracking data for transaction */
	private BillingData BillingData;
	
	/** Extra data for merchants processing full transaction data */
	private FullTransactionData FullTransactionData;

	/**
	 * Fields share their type names, so inside this class a bare name such as BillingData in an
	 * expression resolves to the field, not the type.
	 */
	public BillingData getBillingData() {
		return BillingData;
	}

	public FullTransactionData getFullTransactionData() {
		return FullTransactionData;
	}

	public ProcessCardData getProcessCardData() {
		return ProcessCardData;
	}

	public SwipeCardData getSwipeCardData() {
		return SwipeCardData;
	}

	public void setBillingData(BillingData billingData) {
		BillingData = billingData;
	}

	public void setFullTransactionData(FullTransactionData fullTransactionData) {
		FullTransactionData = fullTransactionData;
	}

	public void setProcessCardData(ProcessCardData processCardData) {
		ProcessCardData = processCardData;
	}

	public void setSwipeCardData(SwipeCardData swipeCardData) {
		SwipeCardData = swipeCardData;
	}
}

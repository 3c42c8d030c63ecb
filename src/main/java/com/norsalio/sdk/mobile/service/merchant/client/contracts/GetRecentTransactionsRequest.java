package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

/**
 * Count and Start default to 0 when unset, and the setters accept any int, negatives included.
 */
public class GetRecentTransactionsRequest extends SessionValidationRequest {

	// The number of transactions to return with this request.
	private int Count;

	// The starting point for the transaction return set.
	private int Start;

	public int getCount() {
		return Count;
	}

	public int getStart() {
		return Start;
	}

	public void setCount(int count) {
		Count = count;
	}

	public void setStart(int start) {
		Start = start;
	}
}

package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

/**
 * An unset flag reads false, the same as when more transactions remain. Transactions stays null
 * until set, so check for null before iterating.
 */
public class GetRecentTransactionsResponse extends BaseResponse {

	// Whether or not this response contains the last transaction available for this merchant.
	private boolean ContainsLastTransaction;

	// The returned transactions.
	private TransactionData[] Transactions;

	public TransactionData[] getTransactions() {
		return Transactions;
	}

	public boolean isContainsLastTransaction() {
		return ContainsLastTransaction;
	}

	public void setContainsLastTransaction(boolean containsLastTransaction) {
		ContainsLastTransaction = containsLastTransaction;
	}

	public void setTransactions(TransactionData[] transactions) {
		Transactions = transactions;
	}
}

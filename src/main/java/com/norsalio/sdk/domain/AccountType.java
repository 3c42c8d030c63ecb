package com.norsalio.sdk.domain;

/**
 * Constant names are matched by valueOf, so renaming changes parsing.
 */
public enum AccountType {

	/**
	 * Sales Representative
	 */
	SalesRep,

	/**
	 * Merchant
	 */
	Merchant,

	Commissions

}

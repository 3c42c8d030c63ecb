/*
 * Holds one byte array; the setter stores and the getter returns that same reference, uncopied.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class FullTransactionData {

    /** Signature data from the customer */
	private byte[] SignatureBlock;

	public byte[] getSignatureBlock() {
		return SignatureBlock;
	}

	public void setSignatureBlock(byte[] value) {
		this.SignatureBlock = value;
	}
}

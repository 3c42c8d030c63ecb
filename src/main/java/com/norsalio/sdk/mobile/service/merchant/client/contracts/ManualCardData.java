/*
 * Holds manually entered card details plus amounts, tax, a store-card flag, and contact and
 * invoice text. Each accessor reads or writes one field with no validation or formatting, so
 * callers must supply values in the form the receiving side expects.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class ManualCardData {

	/** The number found embossed on the face of the card */
	private String CardNumber;
	
	/** Expiration date required for card */
	private String ExpirationDate;
	
	/** Name on the card */
	private String Name;

	public String getCardNumber() {
		return CardNumber;
	}

	public String getExpirationDate() {
		return ExpirationDate;
	}

	public String getName() {
		return Name;
	}

	public void setCardNumber(String cardNumber) {
		CardNumber = cardNumber;
	}

	public void setExpirationDate(String expirationDate) {
		ExpirationDate = expirationDate;
	}

	public void setName(String name) {
		Name = name;
	}

	/** Keyed-sale details the payment screens hand on with the card */
	private int RequestAmount;
	/**
	 * Amounts left unset stay 0 because int fields default to zero. Nothing here rejects negative
	 * values.
	 */
	private int TaxAmount;
	/**
	 * Defaults to false, so the card is not marked for storing unless setStoreCardData(true) is
	 * called.
	 */
	private boolean StoreCardData;
	private String CvvCode;
	private String ZipCode;
	private String Email;
	private String Invoice;

	public int getRequestAmount() {
		return RequestAmount;
	}

	public void setRequestAmount(int requestAmount) {
		RequestAmount = requestAmount;
	}

	public int getTaxAmount() {
		return TaxAmount;
	}

	public void setTaxAmount(int taxAmount) {
		TaxAmount = taxAmount;
	}

	public boolean isStoreCardData() {
		return StoreCardData;
	}

	public void setStoreCardData(boolean storeCardData) {
		StoreCardData = storeCardData;
	}

	public String getCvvCode() {
		return CvvCode;
	}

	public void setCvvCode(String cvvCode) {
		CvvCode = cvvCode;
	}

	public String getZipCode() {
		return ZipCode;
	}

	public void setZipCode(String zipCode) {
		ZipCode = zipCode;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getInvoice() {
		return Invoice;
	}

	public void setInvoice(String invoice) {
		Invoice = invoice;
	}
}

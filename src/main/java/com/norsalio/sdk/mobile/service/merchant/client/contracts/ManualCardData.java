package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Plain holder: the setters store any string as given, with no check of number, expiration format
 * or name.
 */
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
}

package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Priority starts at 1, not 0, so an unset priority still reads as 1; Protected starts false.
 */
public class NorsaLioToNorsaLioAddData {

    /**
     * Description for the NorsaLio to NorsaLio payment
     */
	private String Description;

    /**
     * How the payment should be processed
     */
	private int Priority = 1;

    /**
     * Flag indicating if the NorsaLio to NorsaLio payment should be protected
     */
	private boolean Protected;

	public String getDescription() {
		return Description;
	}

	public int getPriority() {
		return Priority;
	}

	public boolean isProtected() {
		return Protected;
	}

	public void setDescription(String description) {
		Description = description;
	}

	/**
	 * Accepts any int without a range check.
	 */
	public void setPriority(int priority) {
		Priority = priority;
	}

	public void setProtected(boolean protect) {
		this.Protected = protect;
	}
}

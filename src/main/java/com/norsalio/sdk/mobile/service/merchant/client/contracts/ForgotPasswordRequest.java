/*
 * Holds a username, a device registration ID and an array of challenge answers. Getters and
 * setters pass values straight through with no checks.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class ForgotPasswordRequest {

	private ChallengeAnswer[] Answers;
	private String DeviceRegistrationId;
	private String Username;

	/**
	 * Returns the stored array itself, so a caller's edits to it change this request.
	 */
	public ChallengeAnswer[] getAnswers() {
		return Answers;
	}

	public String getDeviceRegistrationId() {
		return DeviceRegistrationId;
	}

	public String getUsername() {
		return Username;
	}

	public void setAnswers(ChallengeAnswer[] answers) {
		Answers = answers;
	}

	public void setDeviceRegistrationId(String deviceRegistrationId) {
		DeviceRegistrationId = deviceRegistrationId;
	}
	public void setUsername(String username) {
		Username = username;
	}
}

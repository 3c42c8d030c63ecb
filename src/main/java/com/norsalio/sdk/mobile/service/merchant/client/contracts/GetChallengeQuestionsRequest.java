/*
 * Holds just a username, stored and returned as given, and null until set.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class GetChallengeQuestionsRequest {

	private String Username;

	public String getUsername() {
		return Username;
	}

	public void setUsername(String username) {
		Username = username;
	}
}

/*
 * Holds the username and password for a sign-in request, plus the inherited caller validation; the
 * setters store values as given, with no null or empty checks.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class AuthenticateUsernamePasswordRequest extends CallerValidationRequest {
    private String Password;
    private String Username;

    public String getPassword() {
        return Password;
    }

    public String getUsername() {
        return Username;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setUsername(String username) {
        Username = username;
    }
}

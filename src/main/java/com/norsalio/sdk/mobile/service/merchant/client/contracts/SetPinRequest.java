/*
 * Stacks username, password and PIN on the fields of CallerValidationRequest. All three are stored
 * as plain strings without checks.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Sets the PIN of the user who proves it with the password.
 */
public class SetPinRequest extends CallerValidationRequest {
    /**
     * A String keeps leading zeros, so "0123" stays four characters, which an int would not.
     */
    private String Pin;
    private String Password;
    private String Username;

    public String getPin() {
        return Pin;
    }

    public void setPin(String pin) {
        Pin = pin;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }
}

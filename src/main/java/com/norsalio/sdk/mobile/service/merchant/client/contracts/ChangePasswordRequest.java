/*
 * Request to change a user's password, holding the username and both the current and the new
 * password. Unlike the authentication requests, it does not extend CallerValidationRequest, so it
 * carries no caller validation.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class ChangePasswordRequest {
    private String CurrentPassword;
    private String NewPassword;
    private String Username;

    public String getCurrentPassword() {
        return CurrentPassword;
    }

    public String getNewPassword() {
        return NewPassword;
    }

    public String getUsername() {
        return Username;
    }

    public void setCurrentPassword(String currentPassword) {
        CurrentPassword = currentPassword;
    }

    public void setNewPassword(String newPassword) {
        NewPassword = newPassword;
    }

    public void setUsername(String username) {
        Username = username;
    }
}

/*
 * Carries a PIN and a PIN token for an authentication call, together with the caller validation
 * data inherited from CallerValidationRequest.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class AuthenticateTokenPinRequest extends CallerValidationRequest {
    private String Pin;
    private String PinToken;

    public String getPin() {
        return Pin;
    }

    public String getPinToken() {
        return PinToken;
    }

    public void setPin(String pin) {
        Pin = pin;
    }

    public void setPinToken(String pinToken) {
        PinToken = pinToken;
    }
}

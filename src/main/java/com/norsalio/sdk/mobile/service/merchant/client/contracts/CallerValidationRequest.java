/*
 * Base for requests that carry a CallerValidation; AuthenticateTokenPinRequest and
 * AuthenticateUsernamePasswordRequest add their own fields on top.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class CallerValidationRequest {
    private CallerValidation CallerValidation;

    public CallerValidation getCallerValidation() {
        return CallerValidation;
    }

    public void setCallerValidation(CallerValidation callerValidation) {
        CallerValidation = callerValidation;
    }
}

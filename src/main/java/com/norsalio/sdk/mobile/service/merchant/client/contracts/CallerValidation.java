/*
 * Pairs a validation code, held as raw bytes, with a date and time; requests that extend
 * CallerValidationRequest carry it.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import java.util.Date;

public class CallerValidation {
    private byte[] ValidationCode;
    private Date ValidationDateTime;

    /**
     * Returns the stored array itself, not a copy, so changes made through it show up in this
     * object; the same holds for the mutable Date.
     */
    public byte[] getValidationCode() {
        return ValidationCode;
    }

    public Date getValidationDateTime() {
        return ValidationDateTime;
    }

    public void setValidationCode(byte[] validationCode) {
        ValidationCode = validationCode;
    }

    public void setValidationDateTime(Date validationDateTime) {
        ValidationDateTime = validationDateTime;
    }
}

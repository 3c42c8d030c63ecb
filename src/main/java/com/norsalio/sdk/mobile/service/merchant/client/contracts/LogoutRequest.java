/*
 * Adds no fields; the request consists solely of SessionValidationRequest's state.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

public class LogoutRequest extends SessionValidationRequest{
}

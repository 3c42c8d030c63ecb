/*
 * Empty subclass; all request state comes from SessionValidationRequest.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

public class GetAccountSummaryRequest extends SessionValidationRequest {
}

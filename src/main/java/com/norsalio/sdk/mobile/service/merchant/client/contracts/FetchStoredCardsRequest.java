/*
 * Request that adds no fields, so it carries only what SessionValidationRequest defines.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

public class FetchStoredCardsRequest extends SessionValidationRequest {
}

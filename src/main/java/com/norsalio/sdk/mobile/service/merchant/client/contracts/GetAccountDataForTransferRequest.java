/*
 * Request that adds no fields beyond those inherited from SessionValidationRequest.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

public class GetAccountDataForTransferRequest extends SessionValidationRequest {
}

/*
 * Response that adds nothing, so only inherited BaseResponse state travels.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

public class ForgotPasswordResponse extends BaseResponse {
}

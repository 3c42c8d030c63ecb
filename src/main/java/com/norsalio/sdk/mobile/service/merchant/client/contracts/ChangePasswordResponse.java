/*
 * Password change result that adds nothing to the shared BaseResponse fields.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

public class ChangePasswordResponse extends BaseResponse {
}

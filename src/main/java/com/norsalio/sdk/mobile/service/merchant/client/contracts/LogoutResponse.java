/*
 * Adds nothing; carries only the state that BaseResponse defines.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

public class LogoutResponse extends BaseResponse{
}

package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

/**
 * Carries only the result.
 */
public class TransferFundsToBankResponse extends BaseResponse {
}

/*
 * Result of editing a stored card, made up only of BaseResponse fields.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

public class EditStoredCardResponse extends BaseResponse {
}

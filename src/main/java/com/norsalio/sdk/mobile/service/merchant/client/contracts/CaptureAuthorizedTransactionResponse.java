/*
 * Result of capturing an authorized transaction, with only the BaseTransactionResponse fields.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class CaptureAuthorizedTransactionResponse extends BaseTransactionResponse {
}

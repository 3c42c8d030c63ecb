/*
 * Authorization result for a manually keyed card, with the same shape as
 * AuthorizeCardSwipeResponse.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class AuthorizeManualEntryResponse extends AuthorizeCardSwipeResponse
{

}

package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Authorization result for a swiped card that adds nothing to ProcessAndStoreCardSwipeResponse.
 */
public class AuthorizeCardSwipeResponse extends ProcessAndStoreCardSwipeResponse {

}

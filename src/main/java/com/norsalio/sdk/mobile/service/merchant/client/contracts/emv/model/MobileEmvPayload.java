package com.norsalio.sdk.mobile.service.merchant.client.contracts.emv.model;

/**
 * EMV payload of an AuthorizeEmvRequest; no field is used by the app.
 */
public class MobileEmvPayload {
}

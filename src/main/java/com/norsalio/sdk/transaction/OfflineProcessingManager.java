/*
 * Keeps a listener and a session token read from the gateway configuration's credentials under the
 * key "token".
 */
package com.norsalio.sdk.transaction;

import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;

/**
 * A class for managing offline processing functionality via the gateway
 *
 */
public final class OfflineProcessingManager {
    private OfflineProcessingListener mOfflineProcessingListener;
    private String mGatewaySessionToken;

    public OfflineProcessingManager(OfflineProcessingListener offlineProcessingListener, PaymentGatewayConfiguration paymentGatewayConfiguration) {

        if (paymentGatewayConfiguration != null) {
            // A non-string value makes the cast throw ClassCastException, and a null configuration
            // leaves the token null.
            mGatewaySessionToken = (String) paymentGatewayConfiguration.getGatewayCredentials().get("token");
        }

        mOfflineProcessingListener = offlineProcessingListener;
    }
}

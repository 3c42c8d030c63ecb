package com.norsalio.sdk.transaction.models;

import java.util.Map;

import gatewaytypes.GatewayType;

/**
 * This class is for payment gateway configuration information.
 */
public class PaymentGatewayConfiguration {
    /**
     * Gateway credentials.
     */
    private Map<String, Object> mGatewayCredentials;
    /**
     * Which gateway these credentials are for; TransactionManager picks the controller by it.
     */
    private GatewayType mGatewayType;

    public GatewayType getGatewayType() {
        return mGatewayType;
    }

    public void setGatewayType(GatewayType gatewayType) {
        mGatewayType = gatewayType;
    }

    /**
     * Gets gateway credentials.
     *
     * @return gateway credentials
     */
    public Map<String, Object> getGatewayCredentials() {
        // Returns the stored map itself, so caller changes alter these credentials.
        return mGatewayCredentials;
    }

    /**
     * Sets gateway credentials.
     *
     * @param mGatewayCredentials gateway credentials
     */
    public void setGatewayCredentials(Map<String, Object> mGatewayCredentials) {
        // Keeps the given reference without copying; null is stored as is.
        this.mGatewayCredentials = mGatewayCredentials;
    }
}

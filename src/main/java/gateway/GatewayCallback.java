package gateway;

import gatewaymessages.GatewayResponse;

/**
 * Receives the gateway's replies.
 */
public interface GatewayCallback {
    void onGatewayResponse(GatewayResponse response);
}

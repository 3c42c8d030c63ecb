package gateway;

import tsys.transaction.TransactionRequest2;

/**
 * Sends gateway requests to a host. Each request gets exactly one GatewayCallback.onGatewayResponse
 * whose action is the request's.
 */
public interface GatewayController {
    void sendRequest(TransactionRequest2 request);
}

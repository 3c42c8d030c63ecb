package gateway;

import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;

import gatewaytypes.GatewayType;
import types.TerminalType;

/**
 * Creates gateway controllers for the gateway types it supports (see FactoryRegistry).
 */
public interface GatewayControllerFactory {
    GatewayType[] getSupportedGatewayTypes();

    TerminalType[] getSupportedTerminalTypes();

    GatewayController create(PaymentGatewayConfiguration configuration, GatewayCallback callback);
}

package saf;

import gatewaytypes.GatewayType;
import options.GatewayOptions;

/**
 * Creates the SAF manager for a gateway type (see FactoryRegistry).
 */
public interface SafGatewayFactory {
    GatewayType[] getSupportedGatewayTypes();

    SafManager create(GatewayOptions options);
}

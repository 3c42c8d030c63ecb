package gateway;

import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;

import gatewaytypes.GatewayType;
import types.TerminalType;

/**
 * Creates the NORSALIO gateway controller, which takes payments through the merchant server.
 */
public class NorsaLioGatewayControllerFactory implements GatewayControllerFactory {
    @Override
    public GatewayType[] getSupportedGatewayTypes() {
        return new GatewayType[]{GatewayType.NORSALIO};
    }

    /**
     * Every reader the app drives; TransactionManager only creates a gateway controller for a
     * terminal type listed here.
     */
    @Override
    public TerminalType[] getSupportedTerminalTypes() {
        return TerminalType.values();
    }

    @Override
    public GatewayController create(PaymentGatewayConfiguration configuration, GatewayCallback callback) {
        return new NorsaLioGatewayController(configuration, callback);
    }
}

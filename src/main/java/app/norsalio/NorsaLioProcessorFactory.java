/*
 * Builds the processor for the NORSALIO gateway type and calls initialize before returning it, so
 * callers get a processor whose database and purge worker are already set up.
 */
package app.norsalio;

import gatewaytypes.GatewayType;

import options.GatewayOptions;
import saf.SafGatewayFactory;
import saf.SafManager;

public class NorsaLioProcessorFactory implements SafGatewayFactory {
    @Override
    public GatewayType[] getSupportedGatewayTypes() {
        return new GatewayType[] { GatewayType.NORSALIO };
    }

    @Override
    public SafManager create(GatewayOptions config) {
        NorsaLioProcessor processor = new NorsaLioProcessor();
        processor.initialize(config);
        return processor;
    }
}

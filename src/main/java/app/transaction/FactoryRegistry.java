package app.transaction;

import app.norsalio.NorsaLioProcessorFactory;

import device.terminal.ReaderAidLoader;
import device.terminal.ReaderControllerFactory;
import gateway.GatewayControllerFactory;
import gateway.NorsaLioGatewayControllerFactory;
import saf.SafGatewayFactory;
import terminal.TerminalAidLoader;
import simulator.StandInControllerFactory;
import terminal.TerminalControllerFactory;

/**
 * The controller factories TransactionManager chooses from, in order of preference.
 */
public final class FactoryRegistry {
    /**
     * AID lists and TAC map a chip reader is set up with; none are needed for swiped cards.
     */
    public static final TerminalAidLoader AID_LOADER = new ReaderAidLoader();

    public static final GatewayControllerFactory[] GATEWAY_CONTROLLER_FACTORIES = {
            new NorsaLioGatewayControllerFactory()
    };

    public static final TerminalControllerFactory[] TERMINAL_CONTROLLER_FACTORIES = {
            new ReaderControllerFactory(), new StandInControllerFactory()
    };

    public static final SafGatewayFactory[] SAF_MANAGER_FACTORIES = {
            new NorsaLioProcessorFactory()
    };

    private FactoryRegistry() {
    }
}

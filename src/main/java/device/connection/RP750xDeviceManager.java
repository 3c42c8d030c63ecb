package device.connection;

import vellerel.CommunicationManager;
import vellerel.reader.ReaderProvider;
import vellerel.model.ReaderModel;

/**
 * Extends AbstractDeviceManager rather than BaseDeviceManager, and enables pairing, reconnect,
 * heartbeat and charging.
 */
public final class RP750xDeviceManager extends AbstractDeviceManager {
    private static ReaderProvider sInstance;

    private RP750xDeviceManager(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * The argument is used only when no instance exists; later calls return the existing one.
     */
    public static ReaderProvider getInstance(CommunicationManager communicationManager) {
        if (sInstance == null) {
            sInstance = new RP750xDeviceManager(communicationManager);
        }

        return sInstance;
    }

    @Override
    public boolean close() {
        sInstance = null;
        return super.close();
    }

    @Override
    public ReaderModel getChannelType() {
        return ReaderModel.RP750x;
    }

    @Override
    protected boolean supportsPairing() {
        return true;
    }

    @Override
    protected boolean supportsReconnect() {
        return true;
    }

    @Override
    protected boolean supportsHeartbeat() {
        return true;
    }

    @Override
    protected boolean supportsCharging() {
        return true;
    }
}

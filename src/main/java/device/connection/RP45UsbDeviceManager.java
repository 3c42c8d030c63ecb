package device.connection;

import vellerel.CommunicationManager;
import vellerel.reader.ReaderInfo;
import vellerel.reader.ReaderProvider;
import vellerel.reader.TerminalOps;
import vellerel.model.ReaderModel;

/**
 * USB RP45 reader: neither pairing nor reconnect is supported. Heartbeat and charging are enabled.
 */
public final class RP45UsbDeviceManager extends BaseDeviceManager {

    private static ReaderProvider sInstance;

    private RP45UsbDeviceManager(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * The argument is used only when no instance exists; later calls return the existing one.
     */
    public static ReaderProvider getInstance(CommunicationManager communicationManager) {
        if (sInstance == null) {
            sInstance = new RP45UsbDeviceManager(communicationManager);
        }
        return sInstance;
    }

    @Override
    public boolean close() {
        // Clearing the singleton makes the next getInstance build a new manager.
        sInstance = null;
        return super.close();
    }

    @Override
    public ReaderInfo getState() {
        return getReaderInfo();
    }

    @Override
    public ReaderModel getChannelType() {
        return ReaderModel.RP45USB;
    }

    @Override
    protected boolean supportsPairing() {
        return false;
    }

    @Override
    protected boolean supportsReconnect() {
        return false;
    }

    @Override
    protected boolean supportsHeartbeat() {
        return true;
    }

    @Override
    protected boolean supportsCharging() {
        return true;
    }

    @Override
    public TerminalOps createDevice() {
        return getTerminalOps();
    }
}

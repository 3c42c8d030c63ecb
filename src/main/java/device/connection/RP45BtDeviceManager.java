package device.connection;

import vellerel.CommunicationManager;
import api.ReaderProvider;
import constants.ReaderModel;

/**
 * Bluetooth RP45 reader: no audio jack. Bluetooth, terminal operations and USB are enabled.
 */
public final class RP45BtDeviceManager extends BaseDeviceManager {
    private static ReaderProvider sInstance;

    private RP45BtDeviceManager(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * The argument is used only when no instance exists; later calls return the existing one.
     */
    public static ReaderProvider getInstance(CommunicationManager communicationManager) {
        if (sInstance == null) {
            sInstance = new RP45BtDeviceManager(communicationManager);
        }
        return sInstance;
    }

    @Override
    public boolean release() {
        // Clearing the singleton makes the next getInstance build a new manager.
        sInstance = null;
        return super.release();
    }

    @Override
    public ReaderModel getReaderModel() {
        return ReaderModel.RP45BT;
    }

    @Override
    protected boolean supportsAudioJack() {
        return false;
    }

    @Override
    protected boolean supportsBluetooth() {
        return true;
    }

    @Override
    protected boolean supportsTerminalOps() {
        return true;
    }

    @Override
    protected boolean supportsUsb() {
        return true;
    }
}

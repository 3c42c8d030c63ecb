/*
 * Provides the RP750x reader as a process-wide singleton on top of BaseDeviceManager. getInstance
 * builds it once with the given CommunicationManager and release discards it, so the next
 * getInstance creates a new one. It reports support for audio jack, Bluetooth, USB and terminal
 * operations; all other behaviour comes from the base class.
 */
package device.connection;

import vellerel.CommunicationManager;
import api.ReaderProvider;
import constants.ReaderModel;

/**
 * Enables pairing, reconnect, heartbeat and charging.
 */
public final class RP750xDeviceManager extends BaseDeviceManager {
    private static ReaderProvider sInstance;

    private RP750xDeviceManager(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public static ReaderProvider getInstance(CommunicationManager communicationManager) {
        if (sInstance == null) {
            sInstance = new RP750xDeviceManager(communicationManager);
        }

        return sInstance;
    }

    @Override
    public boolean release() {
        sInstance = null;
        return super.release();
    }

    @Override
    public ReaderModel getReaderModel() {
        return ReaderModel.RP750x;
    }

    @Override
    protected boolean supportsAudioJack() {
        return true;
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

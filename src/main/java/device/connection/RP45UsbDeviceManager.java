/*
 * Provides the USB RP45 reader as a process-wide singleton on top of BaseDeviceManager.
 * getInstance builds it once and ignores later arguments; release drops it so the next call builds
 * a fresh one. It reports model RP45USB with USB and terminal operations only, no audio jack or
 * Bluetooth. getState and createDevice return the base class's reader info and terminal
 * operations.
 */
package device.connection;

import vellerel.CommunicationManager;
import api.ReaderInfo;
import api.ReaderProvider;
import api.TerminalOps;
import constants.ReaderModel;

public final class RP45UsbDeviceManager extends BaseDeviceManager {

    private static ReaderProvider sInstance;

    private RP45UsbDeviceManager(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public static ReaderProvider getInstance(CommunicationManager communicationManager) {
        if (sInstance == null) {
            sInstance = new RP45UsbDeviceManager(communicationManager);
        }
        return sInstance;
    }

    @Override
    public boolean release() {
        sInstance = null;
        return super.release();
    }

    public ReaderInfo getState() {
        return getReaderInfo();
    }

    @Override
    public ReaderModel getReaderModel() {
        return ReaderModel.RP45USB;
    }

    @Override
    protected boolean supportsAudioJack() {
        return false;
    }

    @Override
    protected boolean supportsBluetooth() {
        return false;
    }

    @Override
    protected boolean supportsTerminalOps() {
        return true;
    }

    @Override
    protected boolean supportsUsb() {
        return true;
    }

    public TerminalOps createDevice() {
        return getTerminalOps();
    }
}

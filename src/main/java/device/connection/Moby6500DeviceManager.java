/*
 * Singleton manager for the Moby6500 reader. It inherits cached reader info and the
 * display-control terminal ops from BaseDeviceManager. getInstance builds one instance on its
 * first call and ignores later arguments until release clears the static reference. The support
 * flags report Bluetooth, USB and terminal ops but no audio jack.
 */
package device.connection;

import vellerel.CommunicationManager;

public final class Moby6500DeviceManager extends BaseDeviceManager {

	private static api.ReaderProvider instance;

	private Moby6500DeviceManager(CommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}

	public static api.ReaderProvider getInstance(CommunicationManager communicationManager) {
		if (instance == null) {
			instance = new Moby6500DeviceManager(communicationManager);
		}
		return instance;
	}

	@Override
	public boolean release() {
		// Clearing the reference before the base release makes the next getInstance create a new
		// manager.
		instance = null;
		return super.release();
	}

	@Override
	public constants.ReaderModel getReaderModel() {
		return constants.ReaderModel.MOBY6500;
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

/*
 * Singleton manager for the Moby3000 reader. getInstance builds one instance on its first call and
 * ignores the communication manager passed on later calls, until release clears the static
 * reference. Reader info and terminal ops are created anew on each request rather than cached, and
 * the support flags report Bluetooth and USB but no audio jack or terminal ops.
 */
package device.connection;

import vellerel.CommunicationManager;

/**
 * Moby3000 specific implementation
 */
public class Moby3000DeviceManager extends ReaderBase {

	private static api.ReaderProvider instance;

	private Moby3000DeviceManager(CommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}

	public static api.ReaderProvider getInstance(CommunicationManager communicationManager) {
		if (instance == null) {
			instance = new Moby3000DeviceManager(communicationManager);
		}
		return instance;
	}

	@Override
	public boolean release() {
		// Clearing the static reference first lets the next getInstance build a new manager around
		// a new communication manager.
		instance = null;
		return super.release();
	}

	@Override
	public constants.ReaderModel getReaderModel() {
		return constants.ReaderModel.MOBY3000;
	}

  @Override
  public api.TerminalOps getTerminalOps() {
    return createTerminalOps();
  }

  @Override
	public api.ReaderInfo getReaderInfo() {
    return createReaderInfo();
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
		return false;
	}

	@Override
	protected boolean supportsUsb() {
		return true;
	}
}

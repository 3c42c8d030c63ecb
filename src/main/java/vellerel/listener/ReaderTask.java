package vellerel.listener;

import config.DeviceInfo;

/**
 * Outcome of an audio-jack assisted Bluetooth pairing, with the paired device.
 */
public interface ReaderTask {

  void onPairFailed();

  void onPairConfirmation(String pairingData, String pairingCode, DeviceInfo device);

  void onPairSucceeded(DeviceInfo device);
}

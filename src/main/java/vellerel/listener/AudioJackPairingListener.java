package vellerel.listener;

/**
 * Outcome of an audio-jack assisted Bluetooth pairing.
 */
public interface AudioJackPairingListener {

  void onPairFailed();

  void onPairConfirmation(String pairingData, String pairingCode);

  void onPairSucceeded();
}

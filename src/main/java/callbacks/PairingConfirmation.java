package callbacks;

/**
 * Called once the user has confirmed the LED sequence.
 */
public interface PairingConfirmation {

  void confirm();
}

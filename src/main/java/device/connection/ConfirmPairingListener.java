/*
 * Adapts the pairing-confirmation callback to a Moby5500 manager: confirm() forwards to the
 * owner's confirmPairing.
 */
package device.connection;

import callbacks.PairingConfirmation;

class ConfirmPairingListener implements PairingConfirmation {

  final Moby5500DeviceManager owner;

  ConfirmPairingListener(Moby5500DeviceManager owner) {
    this.owner = owner;
  }

  @Override
  public void confirm() {
    owner.confirmPairing();
  }
}

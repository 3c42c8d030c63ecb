/*
 * Stand-in for the reader vendor's Bluetooth link (com.landicorp, not served). Opening by address
 * asks the registered passkey callback, as pairing a new reader does.
 */
package com.landicorp.emv.comm.api;

public class BluetoothManager extends CommunicationManagerBase {

  public interface PasskeyCallBack {
    void onPasskey(int passkey);
  }

  private static PasskeyCallBack passkeyCallback;
  private long openingBreakTimeout;

  BluetoothManager() {
    super(DeviceCommunicationChannel.BLUETOOTH);
  }

  public static void setPasskeyCallback(PasskeyCallBack callback) {
    passkeyCallback = callback;
  }

  public void setOpeningBreakTimeout(long timeoutMs) {
    this.openingBreakTimeout = timeoutMs;
  }

  @Override
  public int openDevice(String address) {
    int result = super.openDevice(address);
    PasskeyCallBack callback = passkeyCallback;
    if (result == 0 && callback != null && address != null) {
      callback.onPasskey(Math.abs(address.hashCode()) % 1000000);
    }
    return result;
  }
}

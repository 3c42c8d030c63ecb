/*
 * Handles the reply to the Moby5500 start-LED command. A reply whose hex equals the start command
 * itself reports success to the listener right away. Any other reply makes the session the
 * manager's pending pairing session, and the reply bytes go to onLedResponse for parsing. Errors
 * use the shared pairing handling.
 */
package device.connection;

import callbacks.ReaderSession;
import util.HexUtils;

class StartLedCallback extends Moby5500DeviceManager.PairingCallbackBase {

  final ReaderSession session;
  final Moby5500DeviceManager owner;

  StartLedCallback(Moby5500DeviceManager parent, ReaderSession session) {
    // Qualified superclass construction binds the inner base class to this manager instance.
    parent.super();
    this.owner = parent;
    this.session = session;
  }

  @Override
  public void onSuccess(types.CommandCode commandCode, byte[] response) {
    // a response equal to the start sequence reports success right away
    if ("FFFFFFFF01".equals(HexUtils.toHexString(response))) {
      owner.notifyResult(owner.listener, true, null);
    } else {
      owner.pairingCallback = session;
      owner.onLedResponse(response);
    }
  }

  @Override
  public void onError(
      types.CommandCode command, types.ErrorCode errorCode, String message, byte[] response) {
    super.onError(command, errorCode, message, response);
  }
}

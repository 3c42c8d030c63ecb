/*
 * A no-op ResponseCallback that ignores every response and card event it receives.
 */
package device.connection;

import callbacks.ResponseCallback;

class DeviceCallbackStub implements ResponseCallback{

  @Override
  public void onResponse(java.util.EnumMap<types.DataKey, Object> response) {}

  @Override
  public void onCardEvent(x5.CardEvent event, String message) {}
}

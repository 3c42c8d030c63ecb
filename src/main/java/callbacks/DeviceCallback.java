package callbacks;

import config.DeviceInfo;

/**
 * Readers found by a device search.
 */
public interface DeviceCallback {

  void onDeviceDiscovered(DeviceInfo device);

  void onDiscoveryComplete();
}

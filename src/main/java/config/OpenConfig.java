package config;

/**
 * What opening a link needs: the device, its channel code (0 audio jack, 1 Bluetooth, 2 USB HID,
 * 3 USB TLV) and how long a Bluetooth open may take.
 */
public class OpenConfig {

  private static final long OPENING_BREAK_TIMEOUT_MS = 20000;

  private final DeviceInfo deviceInfo;

  public OpenConfig(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  public int getChannelCode() {
    if (deviceInfo == null) {
      return 0;
    }
    switch (deviceInfo.getChannelType()) {
      case Bluetooth:
        return 1;
      case Usb:
        return 3;
      default:
        return 0;
    }
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public DeviceParams getDeviceParams() {
    return null;
  }

  public long getOpeningBreakTimeout() {
    return OPENING_BREAK_TIMEOUT_MS;
  }
}

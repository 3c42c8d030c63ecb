package config;

import constants.ReaderModel;
import x5.ChannelType;

/**
 * A reader found or chosen: model, link, and the identifier the link library opens (a Bluetooth
 * address, or a label for the audio jack).
 */
public class DeviceInfo {

  private final ReaderModel model;
  private final ChannelType channelType;
  private final String name;
  private final String address;

  public DeviceInfo(ReaderModel model, ChannelType channelType, String name, String address) {
    this.model = model;
    this.channelType = channelType;
    this.name = name;
    this.address = address;
  }

  /** What the link library opens: the address for Bluetooth, else the name. */
  public String getDeviceName() {
    return channelType == ChannelType.Bluetooth && address != null ? address : name;
  }

  public ChannelType getChannelType() {
    return channelType;
  }
}

package x5;

/**
 * The link a reader is reached through.
 */
public enum ChannelType {
  AudioJack, Bluetooth, Usb, UNKNOWN
}

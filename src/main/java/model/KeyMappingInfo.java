package model;

import util.HexUtils;

/**
 * Key mapping table a reader reports, kept as received.
 */
public class KeyMappingInfo {

  private final byte[] data;

  public KeyMappingInfo(byte[] data) {
    this.data = data;
  }

  @Override
  public String toString() {
    return HexUtils.toHex(data);
  }
}

package util;

/**
 * Number and text conversions of reader data.
 */
public final class DataConverter {

  private DataConverter() {}

  /** Big-endian unsigned value of 1 to 4 bytes. */
  public static int toInt(byte[] data) {
    int value = 0;
    for (byte b : data) {
      value = (value << 8) | (b & 0xFF);
    }
    return value;
  }

  /** Text of the bytes that a hex string holds, e.g. "3132" gives "12". */
  public static String hexToAscii(String hex) {
    byte[] bytes = HexUtils.toBytes(hex);
    return bytes == null ? "" : HexUtils.bytesToString(bytes);
  }
}

package util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte and hex helpers of the reader layer. Hex text is upper case, because status words such as
 * "9000" are compared case-sensitively.
 */
public final class HexUtils {

  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  private HexUtils() {}

  public static String toHex(byte[] data) {
    if (data == null) {
      return "";
    }
    char[] out = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
      out[2 * i + 1] = DIGITS[data[i] & 0x0F];
    }
    return new String(out);
  }

  public static String toHexString(byte[] data) {
    return toHex(data);
  }

  public static String bytesToHex(byte[] data) {
    return toHex(data);
  }

  /** The bytes as UTF-8 text. */
  public static String bytesToString(byte[] data) {
    return data == null ? "" : new String(data, StandardCharsets.UTF_8);
  }

  /** len bytes from offset as text; bytes past the end are left out. */
  public static String readString(byte[] data, int offset, int len) {
    int end = Math.min(data.length, offset + len);
    if (offset >= end) {
      return "";
    }
    return new String(data, offset, end - offset, StandardCharsets.UTF_8);
  }

  /** Drops trailing padding (0x00, 0x20, 0xFF); null when nothing is left. */
  public static byte[] trimBytes(byte[] data) {
    if (data == null) {
      return null;
    }
    int end = data.length;
    while (end > 0 && (data[end - 1] == 0x00 || data[end - 1] == 0x20 || data[end - 1] == (byte) 0xFF)) {
      end--;
    }
    if (end == 0) {
      return null;
    }
    byte[] out = new byte[end];
    System.arraycopy(data, 0, out, 0, end);
    return out;
  }

  /** Printable ASCII as is, every other byte as '.'. */
  public static String toAsciiString(byte[] data) {
    StringBuilder sb = new StringBuilder();
    if (data != null) {
      for (byte b : data) {
        sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
      }
    }
    return sb.toString();
  }

  /** Bytes of an even-length hex string; null for odd length or a non-hex character. */
  public static List<Byte> hexToBytes(String hex) {
    if (hex == null || hex.length() % 2 != 0) {
      return null;
    }
    List<Byte> out = new ArrayList<>(hex.length() / 2);
    for (int i = 0; i < hex.length(); i += 2) {
      int hi = Character.digit(hex.charAt(i), 16);
      int lo = Character.digit(hex.charAt(i + 1), 16);
      if (hi < 0 || lo < 0) {
        return null;
      }
      out.add((byte) ((hi << 4) | lo));
    }
    return out;
  }

  /** Same as {@link #hexToBytes(String)} as an array. */
  public static byte[] toBytes(String hex) {
    List<Byte> list = hexToBytes(hex);
    if (list == null) {
      return null;
    }
    byte[] out = new byte[list.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = list.get(i);
    }
    return out;
  }
}

package util;

/**
 * Text clean-up of reader fields.
 */
public final class StringUtils {

  private StringUtils() {}

  /** Removes control characters and surrounding blanks; null gives "". */
  public static String sanitize(String text) {
    if (text == null) {
      return "";
    }
    return text.replaceAll("\\p{Cntrl}", "").trim();
  }
}

/*
 * Forwards reader-layer messages to android.util.Log at debug, info, warn, verbose and error
 * level. String.valueOf turns a null message into the text "null".
 */
package util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging for the reader layer: a tag and a message, handed to android.util.Log.
 */
public final class Log2 {

  private Log2() {}

  public static void debug(String tag, String message) {
    Log.d(tag, String.valueOf(message));
  }

  public static void info(String tag, String message) {
    Log.i(tag, String.valueOf(message));
  }

  public static void warn(String tag, String message) {
    Log.w(tag, String.valueOf(message));
  }

  public static void log(String tag, String message) {
    Log.v(tag, String.valueOf(message));
  }

  public static void error(String tag, Throwable error) {
    Log.e(tag, String.valueOf(error), error);
  }

  /**
   * Logs one debug line per entry as key=value, in the HashMap's unspecified iteration order. An
   * empty map logs nothing, and a null map logs a single "null" line.
   */
  public static void debugMap(String tag, HashMap<String, String> map) {
    if (map == null) {
      debug(tag, "null");
      return;
    }
    for (Map.Entry<String, String> entry : map.entrySet()) {
      debug(tag, entry.getKey() + "=" + entry.getValue());
    }
  }
}

package api;

/**
 * Platform facts the reader layer depends on.
 */
public final class PlatformUtils {

  private PlatformUtils() {}

  /** Session callbacks are handed to the worker whenever they arise off the main thread. */
  public static boolean requiresWorkerThread() {
    return true;
  }
}

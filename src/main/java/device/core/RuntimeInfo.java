package device.core;

public final class RuntimeInfo {

  // Returns null when the version class is not available at runtime.
  public static String getRuntimeInfo() {
    // Only the linkage error is caught; any other failure propagates to the caller.
    try {
      return k7.e_2.i.toString();
    } catch (NoClassDefFoundError ex) {
      return null;
    }
  }
}

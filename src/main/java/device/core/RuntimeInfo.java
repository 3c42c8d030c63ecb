package device.core;

public final class RuntimeInfo {

  // Returns null when the version class is not available at runtime.
  public static String getRuntimeInfo() {
    // Only the linkage error is caught; any other failure propagates to the caller.
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError ex) {
      return null;
    }
  }
}

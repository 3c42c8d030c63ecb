package config;

/**
 * Extra parameters some links need when they open.
 */
public class DeviceParams {

  private final Object params;

  public DeviceParams(Object params) {
    this.params = params;
  }

  public Object getParams() {
    return params;
  }
}

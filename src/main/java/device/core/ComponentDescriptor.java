package device.core;

/**
 * One "source/label" pair of the published library versions (vendor and name as given).
 */
public final class ComponentDescriptor {
  private final String source;
  private final String label;

  private ComponentDescriptor(String source, String label) {
    this.source = source;
    this.label = label;
  }

  public static ComponentDescriptor create(String vendor, String name) {
    return new ComponentDescriptor(vendor, name);
  }

  public String getSource() {
    return source;
  }

  public String getLabel() {
    return label;
  }
}

package device.core;

public class ComponentDescriptors {

  /**
   * Each call builds a new descriptor from the given vendor and name.
   */
  public static x3.d_2<?> createDescriptor(String vendor, String name) {
    return x3.d_2.g(
        ComponentDescriptor.create(vendor, name), ComponentDescriptor.class);
  }
}

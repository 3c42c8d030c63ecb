/*
 * Wraps a vendor and a name in a ComponentDescriptor and contributes it to the container's set of
 * descriptors with Component.intoSet.
 */
package device.core;

import com.google.firebase.components.Component;

public class ComponentDescriptors {

  public static Component<?> createDescriptor(String vendor, String name) {
    return Component.intoSet(
        ComponentDescriptor.create(vendor, name), ComponentDescriptor.class);
  }
}

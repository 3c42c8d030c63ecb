/*
 * Builds a description string from all ComponentDescriptors gathered by the Firebase component
 * container. registration declares a Describable component that depends on that set and is
 * produced by ServiceProvider, which hands the set and the Registration singleton to the
 * constructor. The descriptor set is rendered once, at construction, while describe appends the
 * registration's current entries on every call.
 */
package device.core;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class DeviceSetInfo implements Describable {
  private final String name;
  private final Registration registration;

  DeviceSetInfo(Set<ComponentDescriptor> set, Registration registration) {
    this.name = setToString(set);
    this.registration = registration;
  }

  public static Component<Describable> registration() {
    return Component.builder(Describable.class)
        .add(Dependency.setOf(ComponentDescriptor.class))
        .factory(ServiceProvider.getInstance())
        .build();
  }

  private static String setToString(Set<ComponentDescriptor> set) {
    StringBuilder builder = new StringBuilder();
    for (Iterator<ComponentDescriptor> iterator = set.iterator(); iterator.hasNext(); ) {
      ComponentDescriptor component = iterator.next();
      builder.append(component.getSource()).append('/').append(component.getLabel());
      // Pairs are joined by single spaces with none at the end. A set with entries a/x and b/y
      // gives "a/x b/y", and an empty set gives an empty string.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  @Override
  public String describe() {
    // With no registration entries, only the name is returned, so no trailing space is added.
    if (registration.getEntries().isEmpty()) {
      return name;
    }
    return name + " " + setToString(registration.getEntries());
  }
}

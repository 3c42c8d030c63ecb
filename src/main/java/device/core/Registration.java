package device.core;

import java.util.HashSet;
import java.util.Set;

/**
 * The descriptors registered for the whole process; one shared instance.
 */
public final class Registration {
  private static final Registration INSTANCE = new Registration();

  private final Set<ComponentDescriptor> entries = new HashSet<>();

  private Registration() {}

  public static Registration getInstance() {
    return INSTANCE;
  }

  public Set<ComponentDescriptor> getEntries() {
    return entries;
  }
}

package device.core;

import java.util.Set;

/**
 * Stateless, so the single shared instance serves every caller.
 */
final class ServiceProvider implements x3.g_2 {

  private static final ServiceProvider INSTANCE = new ServiceProvider();

  private ServiceProvider() {}

  public static x3.g_2 getInstance() {
    return INSTANCE;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Object a(x3.e_2 container) {
    Set<ComponentDescriptor> composite = container.b(ComponentDescriptor.class);
    // Each call builds a new DeviceSetInfo, and its name is fixed from the set as it is now.
    return new DeviceSetInfo(composite, Registration.getInstance());
  }
}

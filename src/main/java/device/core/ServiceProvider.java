/*
 * Stateless singleton factory for the Describable component. Each time the container asks for an
 * instance, it fetches the set of ComponentDescriptors from the container and wraps it, together
 * with the Registration singleton, in a new DeviceSetInfo.
 */
package device.core;

import java.util.Set;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class ServiceProvider implements ComponentFactory {

  private static final ServiceProvider INSTANCE = new ServiceProvider();

  private ServiceProvider() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Object create(ComponentContainer container) {
    Set<ComponentDescriptor> composite = container.setOf(ComponentDescriptor.class);
    return new DeviceSetInfo(composite, Registration.getInstance());
  }
}

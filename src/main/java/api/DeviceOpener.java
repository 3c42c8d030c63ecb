package api;

import config.OpenConfig;

/**
 * Opens a link the way a reader family needs it.
 */
public interface DeviceOpener {

  void open(DeviceLink link, OpenConfig config, OpenListener listener);
}

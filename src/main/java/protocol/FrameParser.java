package protocol;

import api.DeviceLink;
import api.DeviceOpener;
import api.OpenListener;
import config.OpenConfig;

/**
 * Opener of framed (Vellerel) links: they open as they are, with no handshake of their own.
 */
public class FrameParser implements DeviceOpener {

  @Override
  public void open(DeviceLink link, OpenConfig config, OpenListener listener) {
    link.open(config, listener);
  }
}

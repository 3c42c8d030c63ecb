/*
 * Base for reader managers that create reader-info and terminal-ops objects on first request and
 * cache them in the inherited fields, so later calls return the same objects. The terminal-ops
 * handler sends a fixed display-control frame through the outer manager's communication manager
 * and timeout, wrapping the caller's callback in a CommandCallback.
 */
package device.connection;

import vellerel.Command;

abstract class BaseDeviceManager extends ReaderBase {

  private int timeoutSeconds = 60;

  @Override
  public api.ReaderInfo getReaderInfo() {
    if (readerInfo == null) {
      readerInfo = new BaseManagerConfig(this);
    }
    return readerInfo;
  }

  @Override
  public api.TerminalOps getTerminalOps() {
    if (terminalOps == null) {
      terminalOps = new DisplayControlHandler(this);
    }
    return terminalOps;
  }

  protected class BaseManagerConfig extends api.ReaderInfo {

    BaseManagerConfig(ReaderBase parent) {
      // do nothing
    }
  }

  protected class DisplayControlHandler implements api.TerminalOps {
    public DisplayControlHandler(ReaderBase parent) {
      // do nothing
    }

    @Override
    public void sendDisplayControl(final callbacks.ResponseCallback callback) {
      // BaseDeviceManager.this reaches the owning manager, so the frame uses that manager's
      // current channel and timeout when it is sent.
      new Command(types.CommandCode.DisplayControl, "FF0400FE0000", BaseDeviceManager.this.timeout)
          .send(BaseDeviceManager.this.communicationManager, new CommandCallback(callback));
    }
  }
}

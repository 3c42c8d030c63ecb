package api;

import config.OpenConfig;
import types.CommandCode;
import x5.ChannelType;

/**
 * The link to one reader: open, exchange command frames, close.
 */
public interface DeviceLink {

  boolean cancel();

  boolean isConnected();

  void open(OpenConfig config, OpenListener listener);

  ChannelType getChannelType();

  void close(String reason, OpenListener listener);

  void exchange(CommandCode command, String commandHex, int timeoutMs, CommandListener listener);
}

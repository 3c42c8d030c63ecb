package api;

import callbacks.ResponseCallback;

/**
 * Terminal operations of a reader with a display.
 */
public interface TerminalOps {

  void sendDisplayControl(ResponseCallback callback);
}

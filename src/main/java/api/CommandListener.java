/*
 * Declares the callbacks a DeviceLink exchange reports through: success with reply bytes, error,
 * timeout, progress card events, send confirmation and suspension, each tagged with its
 * CommandCode.
 */
package api;

import types.CommandCode;
import types.ErrorCode;
import x5.CardEvent;

/**
 * Outcome of one command exchange with a reader.
 */
public interface CommandListener {

  void onSuccess(CommandCode command, byte[] data);

  void onError(CommandCode command, ErrorCode error, String message, byte[] data);

  void onTimeout(CommandCode command, String message);

  void onProgress(CommandCode command, CardEvent event, String message);

  void onSendOK(CommandCode command, String message);

  void onSuspended(CommandCode command);
}

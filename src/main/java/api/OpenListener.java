package api;

import vellerel.OpenStatus;

/**
 * Outcome of opening or closing the link to a reader.
 */
public interface OpenListener {

  void onOpenSuccess();

  void onOpenError(OpenStatus status);

  void onClose(String reason);
}

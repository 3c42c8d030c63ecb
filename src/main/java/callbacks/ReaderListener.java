package callbacks;

/**
 * Connection state of a reader.
 */
public interface ReaderListener {

  void onConnected();

  void onDisconnected();

  void onError(String message);
}

package callback;

/**
 * A task run on a reader's behalf.
 */
public interface ReaderTask {

  void run();
}

package util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One serial background worker for the reader layer, so opens, closes and exchanges run in the
 * order they were asked for.
 */
public final class TaskRunner {

  private static TaskRunner instance;

  private final Executor executor;

  private TaskRunner(Executor executor) {
    this.executor = executor;
  }

  public static synchronized TaskRunner getInstance() {
    if (instance == null) {
      ExecutorService service = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "reader-tasks");
        t.setDaemon(true);
        return t;
      });
      instance = new TaskRunner(service);
    }
    return instance;
  }

  public void execute(Runnable task) {
    executor.execute(task);
  }
}

package app.transaction;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * TransactionManager's two executors: one background worker thread on which every controller and
 * database call runs in order, and the main thread on which the app's callbacks arrive. Callbacks
 * are always posted, never run inline, so the app sees them after the call that caused them has
 * returned.
 */
public final class MarshallerFactory {
    private static final MarshallerFactory INSTANCE = new MarshallerFactory();

    private final Executor workerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // A daemon, so an idle worker never keeps the process alive.
            Thread thread = new Thread(runnable, "TransactionManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Executor callbackExecutor = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private MarshallerFactory() {
    }

    public static MarshallerFactory getInstance() {
        return INSTANCE;
    }

    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    public Executor getWorkerExecutor() {
        return workerExecutor;
    }
}

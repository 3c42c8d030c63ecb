package service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs server calls on a background thread and delivers their outcome on the main thread. The
 * outcome is always posted, never delivered inside execute: callers set up views after calling it.
 */
public final class ServiceExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ServiceExecutor() {
    }

    public static void execute(Context context, ServiceCallback<?> callback) {
        run(callback);
    }

    private static <T> void run(final ServiceCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = callback.executeService();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleException(e);
                        }
                    });
                }
            }
        });
    }
}

package service;

import java.io.IOException;

/**
 * One call to the merchant server. ServiceExecutor runs executeService off the main thread and
 * hands its result to onSuccess, or what it threw to handleException, on the main thread.
 */
public abstract class ServiceCallback<T> {

    public abstract T executeService() throws IOException;

    /**
     * Receives every answer, whatever its result code; overrides check the code themselves.
     */
    public void onSuccess(T result) {
    }

    public void handleException(Exception e) {
    }
}

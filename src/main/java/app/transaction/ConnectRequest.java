/*
 * Wraps the app's TerminalConnectionCallbacks for one connect so that its success or failure is
 * posted to an executor instead of being called on the thread that produced it.
 */
package app.transaction;

import com.norvivan.payments.library.domain.TerminalInfo;

import java.util.concurrent.Executor;

import errors.ErrorMessage;
import terminal.TerminalConnectionCallbacks;

/**
 * One pending connect: hands its outcome to the app's callbacks on the callback executor.
 */
class ConnectRequest {
    private final TerminalConnectionCallbacks callbacks;
    private final Executor executor;

    ConnectRequest(TerminalConnectionCallbacks callbacks, Executor executor) {
        this.callbacks = callbacks;
        this.executor = executor;
    }

    /**
     * The callback runs later as a posted task, after this method returns; terminalInfo is passed
     * on as the same reference.
     */
    void onConnected(final TerminalInfo terminalInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.onConnected(terminalInfo);
            }
        });
    }

    void onError(final ErrorMessage error) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.onError(error);
            }
        });
    }
}

/*
 * Wraps the app's TransactionCallbacks so that every event of one transaction, whether error,
 * status update, cardholder request or final response, is posted to an executor and reaches the
 * app off the reporting thread.
 */
package app.transaction;

import com.norvivan.payments.library.domain.CardholderInteractionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import java.util.concurrent.Executor;

import callbacks.TransactionCallbacks;
import errors.ErrorMessage;
import types.TransactionStatus2;

/**
 * Hands one transaction's events to the app's callbacks on the callback executor.
 */
class TransactionListener {
    private final TransactionCallbacks callbacks;
    private final Executor executor;

    TransactionListener(TransactionCallbacks callbacks, Executor executor) {
        this.callbacks = callbacks;
        this.executor = executor;
    }

    /**
     * Each method posts one task. On a single-threaded executor, or on the main-thread Handler of
     * MarshallerFactory, the app therefore receives events in the order the tasks were posted.
     */
    void onError(final ErrorMessage error) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.onError(error);
            }
        });
    }

    void onStatusUpdate(final TransactionStatus2 status) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.onStatusUpdate(status);
            }
        });
    }

    void onCardholderInteractionRequested(final CardholderInteractionRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.onCardholderInteractionRequested(request);
            }
        });
    }

    /**
     * Posted like the others, so it does not jump ahead of status updates already queued.
     */
    void onTransactionComplete(final TransactionResponse response) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.onTransactionComplete(response);
            }
        });
    }
}

/*
 * Wraps the app's ResponseCallback so each store-and-forward result is posted to an executor as
 * its own task rather than called on the producing thread.
 */
package app.transaction;

import com.norvivan.payments.library.domain.TransactionResponse;

import java.util.List;
import java.util.concurrent.Executor;

import app.callback.ResponseCallback;
import app.entities.SafTransaction;
import errors.ErrorMessage;

/**
 * Hands store-and-forward results to the app's ResponseCallback on the callback executor.
 */
class SafResponseMarshaller {
    private final ResponseCallback callback;
    private final Executor executor;

    SafResponseMarshaller(ResponseCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    void onSafTransactionsRetrieved(final List<SafTransaction> transactions) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onSafTransactionsRetrieved(transactions);
            }
        });
    }

    /**
     * Forwards to onProcessingCompleted; the list is handed over as the same reference, so changes
     * made to it before the task runs are visible to the app.
     */
    void onSafTransactionsProcessed(final List<TransactionResponse> responses) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onProcessingCompleted(responses);
            }
        });
    }

    /**
     * An error goes to onResult, the callback's single error entry.
     */
    void onError(final ErrorMessage error) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResult(error);
            }
        });
    }
}

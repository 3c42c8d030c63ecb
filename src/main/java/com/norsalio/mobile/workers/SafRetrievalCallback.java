/*
 * Receives the stored transactions fetched for the worker and hands them to the listener. It then
 * asks the same TransactionManager to process them by their local ids, with a ProcessingCallback
 * linked back to this object. A null or empty fetch finishes the run without retry. The tag is
 * shared with ProcessingCallback through getTag for logging.
 */
package com.norsalio.mobile.workers;

import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norvivan.payments.library.domain.TransactionResponse;

import app.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.List;

import app.callback.ResponseCallback;

import app.entities.SafTransaction;

import errors.ErrorMessage;

class SafRetrievalCallback implements ResponseCallback {
    private final String TAG;
    final OfflineTransactionProcessingWorker worker;
    final OfflineTransactionProcessingWorker.ResultListener listener;
    final TransactionManager transactionManager;


    SafRetrievalCallback(OfflineTransactionProcessingWorker worker, OfflineTransactionProcessingWorker.ResultListener listener, TransactionManager transactionManager) {
        // The tag uses ResponseCallback's name, so log lines from this class and from
        // ProcessingCallback carry the same label.
        TAG = ResponseCallback.class.getName();
        this.worker = worker;
        this.listener = listener;
        this.transactionManager = transactionManager;
    }

    static String getTag(SafRetrievalCallback callback) {
        return callback.TAG;
    }

    @Override
    public void onResult(ErrorMessage processingResult) {
        listener.onFinished(true, processingResult.getMessage());
    }

    @Override
    public void onSafTransactionsRetrieved(List<SafTransaction> obfuscatedSafTransactions) {

        LogHelper.write(TAG, "onAllSafTransactionsRetrieved() called with obfuscatedSafTransactions->%s", obfuscatedSafTransactions);

        if (obfuscatedSafTransactions != null && !obfuscatedSafTransactions.isEmpty()) {
            // notify the listener that there are safTransactions
            listener.onProgress(obfuscatedSafTransactions);

            List<Long> posIds = new ArrayList<>();
            for (SafTransaction safTransaction : obfuscatedSafTransactions) {
                posIds.add(safTransaction.getSafLocalId());
            }

            transactionManager.processSafTransactionsByPosReferenceIds(posIds, new ProcessingCallback(this));
        } else {
            listener.onFinished(false, null);
        }
    }
    @Override
    public void onProcessingCompleted(List<TransactionResponse> responses) {
    }
}

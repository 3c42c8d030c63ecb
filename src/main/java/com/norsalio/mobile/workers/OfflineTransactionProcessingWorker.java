/*
 * Runs stored offline transactions through a TransactionManager from a WorkManager job and turns
 * the asynchronous outcome into a worker result. doWork blocks its thread on a one-count latch
 * while SafRetrievalCallback fetches the stored transactions and ProcessingCallback delivers their
 * responses to the anonymous ResultListener. onProgress keeps the fetched list and onResults keeps
 * the responses in fields, so onProgress must come first for anything to be saved.
 * TransactionSaver then writes each pair back in sequence. Each ending callback counts the latch
 * down, after which the manager is released and the succeeded flag picks retry or success.
 */
package com.norsalio.mobile.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norvivan.payments.library.domain.TransactionResponse;

import app.payment.util.TransactionFactory;
import app.payment.util.TransactionRecorder;
import app.transaction.TransactionManager;

import app.entities.SafTransaction;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class OfflineTransactionProcessingWorker extends Worker {

    private static final String TAG = OfflineTransactionProcessingWorker.class.getCanonicalName();
    /**
     * Filled by onProgress with the fetched list and paired with the responses in onResults.
     */
    private List<SafTransaction> safTransactions;
    private List<TransactionResponse> transactionResponses;
    /**
     * Decides which worker result is returned once processing has finished
     */
    private boolean succeeded;

    /**
     * Application context, used to build the TransactionManager in doWork.
     */
    private Context appContext;

    public OfflineTransactionProcessingWorker(Context context, WorkerParameters params) {
        super(context, params);
        appContext = context.getApplicationContext();
    }

    /**
     * Starts the chain: retrieval results come back to SafRetrievalCallback, which holds the
     * listener and the manager needed for the processing step.
     */
    private void processOfflineTransactions(TransactionManager txnManager, final ResultListener<SafTransaction, TransactionResponse> resultListener) {
        LogHelper.write(TAG, "processOfflineTransactionsCalled()");

        txnManager.retrieveSafTransactions(new SafRetrievalCallback(this, resultListener, txnManager));
    }

    /**
     * @param safTransactions    - the offline transactions
     * @param transactionResults - results of processing offline transactions
     * @param completionListener - notified when the operation is complete
     */
    private void saveTransactions(List<SafTransaction> safTransactions, List<TransactionResponse> transactionResults, CompletionListener completionListener) {
        new TransactionSaver(safTransactions, transactionResults).saveTransactions(completionListener);
    }

    @Override
    public ListenableWorker.Result doWork() {

        // One count is enough, because whichever of onFinished, the saver's onComplete or its
        // onError fires first releases doWork. Later countDown calls on a latch at zero have no
        // effect.
        final CountDownLatch syncLatch = new CountDownLatch(1);

        // The manager built here is released on both the normal exit and the interrupted exit
        // below.
        TransactionManager tm = TransactionFactory.initTransactionManager(appContext,
                TransactionFactory.createTransactionConfiguration(), null,
                TransactionFactory.createGatewayConfiguration(true), TransactionFactory.createGatewayOptions());

        ResultListener<SafTransaction, TransactionResponse> resultListener = new ResultListener<SafTransaction, TransactionResponse>() {

            private final String TAG = ResultListener.class.getName();

            // The flag passed in becomes succeeded. True, sent for errors and missing data, leads
            // to retry; false, sent when nothing was stored, leads to success.
            @Override
            public void onFinished(boolean lastTransaction, String result) {
                succeeded = lastTransaction;
                syncLatch.countDown();
            }

            @Override
            public void onResults(final List<TransactionResponse> outputResults) {

                LogHelper.write(TAG, "onComplete() called with outputResults->%s", outputResults);

                transactionResponses = outputResults;

                // Both lists are needed to pair responses with their stored rows. If onProgress
                // never ran, or the responses are null, the run ends with the retry flag.
                boolean resultsAvailable = transactionResponses != null && safTransactions != null;
                if (resultsAvailable) {
                    saveTransactions(safTransactions, transactionResponses, new CompletionListener() {

                        private final String TAG = CompletionListener.class.getName();

                        @Override
                        public void onComplete() {
                            LogHelper.write(TAG, "onComplete() called");
                            syncLatch.countDown();
                        }

                        @Override
                        public void onError() {
                            LogHelper.write(TAG, "onError() called");
                            // A failed save sets the flag so that WorkManager runs the job again.
                            succeeded = true;
                            syncLatch.countDown();
                        }
                    });
                } else {
                    onFinished(true, "Offline transactions or transaction responses are missing");
                }
            }

            @Override
            public void onProgress(List<SafTransaction> intermediateResults) {
                LogHelper.write(TAG, "onProgress() called with intermediateResults->%s", intermediateResults);
                // Kept for onResults, which is called later through ProcessingCallback.
                safTransactions = intermediateResults;
            }
        };

        processOfflineTransactions(tm, resultListener);

        try {
            // Blocks the worker thread until a callback counts down. An interrupt instead releases
            // the manager and ends with failure rather than retry.
            syncLatch.await();
        } catch (InterruptedException e) {
            LogHelper.write(TAG, e);
            TransactionFactory.releaseTransactionManager();
            return ListenableWorker.Result.failure();
        }

        TransactionFactory.releaseTransactionManager();
        // A true flag schedules a retry; false reports success.
        return this.succeeded ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
    }

    interface ResultListener<I, O> {
        void onFinished(boolean retryWorker, String result);

        void onResults(List<O> results);

        void onProgress(List<I> intermediateResults);
    }

    private interface CompletionListener {
        void onComplete();

        void onError();
    }

    /**
     * Stores each offline transaction together with its TransactionResponse, one pair at a time
     */
    private class TransactionSaver implements DatabaseManager.DatabaseOperationListener {

        private final String TAG = TransactionSaver.class.getName();
        private final List<TransactionResponse> transactionResponses;
        private final List<SafTransaction> safTransactions;
        /**
         * Position of the next response to save. saveNextTransaction advances it before the store
         * finishes, so onComplete compares it with the list size. With three responses, the third
         * save leaves index at 3 and its completion ends the run.
         */
        private int index;
        /**
         * No-op placeholder until saveTransactions installs the real listener.
         */
        private CompletionListener completionListener = new CompletionListener() {

            @Override
            public void onComplete() {

            }

            @Override
            public void onError() {

            }
        };

        TransactionSaver(List<SafTransaction> safTransactions, List<TransactionResponse> transactionResponses) {
            this.transactionResponses = transactionResponses;
            this.safTransactions = safTransactions;
        }

        private void saveNextTransaction() {
            LogHelper.write(TAG, "saveNextTransaction() called");
            // Each response names the stored row it answers; a response without its row is skipped.
            TransactionResponse response = transactionResponses.get(index++);
            // Matching compares the stored id, converted to a string, with the response's id, so a
            // stored 17 matches "17".
            SafTransaction safTransaction = findSafTransaction(response.getSafLocalId());
            if (safTransaction == null) {
                // Calling onComplete directly moves on to the next response, or finishes if this
                // was the last.
                onComplete();
            } else {
                TransactionRecorder.storeProcessedSafTransaction(safTransaction, response, this);
            }
        }

        private SafTransaction findSafTransaction(String safLocalId) {
            for (SafTransaction safTransaction : safTransactions) {
                if (String.valueOf(safTransaction.getSafLocalId()).equals(safLocalId)) {
                    return safTransaction;
                }
            }
            return null;
        }

        void saveTransactions(CompletionListener listener) {
            LogHelper.write(TAG, "saveTransactions() called");
            completionListener = listener;
            // No responses means nothing to store, so completion is reported at once.
            if (transactionResponses.isEmpty()) {
                listener.onComplete();
            } else {
                saveNextTransaction();
            }
        }

        @Override
        public void onComplete() {
            LogHelper.write(TAG, "onComplete() called");
            if (index == transactionResponses.size()) {
                completionListener.onComplete();
            } else {
                saveNextTransaction();
            }
        }

        @Override
        public void onComplete(Long... transactionRowIds) {
            onComplete();
        }

        @Override
        public void onError() {
            // The first failed store stops the chain, and the remaining responses are not saved.
            LogHelper.write(TAG, "onError() called");
            completionListener.onError();
        }
    }
}

/*
 * Forwards stored offline payments once the network is available, running as an Android started
 * service. onStartCommand reads the process mode and auto-process setting, then either reports
 * straight back or calls checkAndProcess. checkAndProcess begins processing when connected;
 * otherwise, outside single-transaction mode, it starts a background poll that rechecks every 15
 * seconds and calls back on the main thread once connected. Processing enqueues a one-time
 * WorkManager job and observes it; when the job finishes, a local broadcast announces the result
 * and the service stops for the saved start id. The polling and batchRunning flags are shared
 * across these steps.
 */
package com.norsalio.mobile.services.os;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norsalio.mobile.workers.OfflineTransactionProcessingWorker;
import com.norsalio.sdk.domain.AccountType;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.transaction.OfflineProcessingListener;
import com.norsalio.sdk.transaction.OfflineProcessingManager;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import processing.ProcessMode;

import app.payment.util.PaymentUtils;

public class PendingProcessService extends Service implements OfflineProcessingListener {
    private static final String tag = PendingProcessService.class.getName();

    enum ProcessingType {
        Transaction,
        CreditCard
    }

    interface ConnectivityCallback {
        void onConnected();
    }

    /**
     * Keeps the service and a callback; AsyncTask runs onPostExecute on the main thread, where the
     * callback fires only if the loop ended with a connection.
     */
    private static class ConnectivityPollTask extends AsyncTask<Context, Void, Boolean> {
        private ConnectivityCallback callback;
        private PendingProcessService service;

        ConnectivityPollTask(PendingProcessService service, ConnectivityCallback callback) {
            this.callback = callback;
            this.service = service;
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            // The network is checked before the first sleep, so a connection that already exists
            // returns true at once. Each disconnected pass clears the service's connected flag,
            // which makes handleWebConnectivityEstablished rebuild the processing manager later.
            while (!PaymentUtils.isNetworkConnected(contexts[0])) {
                this.service.setConnected(false);

                try {
                    Thread.sleep(15000);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the poll with false, so no callback fires.
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            if (connected) {
                this.callback.onConnected();
            }
        }
    }

    private OfflineProcessingManager processingManager;
    /**
     * True from the start of a poll until handleWebConnectivityEstablished clears it;
     * checkAndProcess starts no second poll in the meantime.
     */
    private AtomicBoolean polling = new AtomicBoolean();

    /**
     * Default until onStartCommand overwrites it from the intent extra.
     */
    private ProcessMode mode = ProcessMode.BATCH_TRANSACTIONS;
    private boolean batchMode = true;
    /**
     * Tells whether the processing manager was built for the current connection.
     */
    private boolean connected;
    private boolean autoProcessOn;
    private long processId;
    /**
     * Updated only for non-null intents and passed to stopSelf.
     */
    private int startId;
    private ProcessingType processingType;

    /**
     * Set when a batch starts and cleared when its work finishes. While it is true, batch-mode
     * starts skip processing and dispatchProcessingResult does not stop the service.
     */
    private AtomicBoolean batchRunning = new AtomicBoolean();
    private AtomicBoolean batchQueued = new AtomicBoolean();


    public PendingProcessService() {
        this("PendingPaymentService");
    }

    public PendingProcessService(String name) {
    }

    private void beginProcessing() {
        LogHelper.write(tag, "beginProcessing()");

        // Marked running before the work is enqueued, so a batch-mode start arriving meanwhile
        // only reports back instead of starting a second batch.
        this.batchRunning.set(true);
        this.batchQueued.set(true);

        this.handleWebConnectivityEstablished();
    }

    private void dispatchProcessingResult() {
        LogHelper.write(tag, "dispatchProcessingResult()");

        // The intent carries no extras; only receivers registered for this action with
        // LocalBroadcastManager get it.
        Intent intent = new Intent("com.norsalio.mobile.services.process_result");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // While a batch is running the service stays up; otherwise it stops only if no newer
        // start request has arrived since the saved start id.
        if (!this.batchRunning.get()) {
            this.stopSelf(this.startId);
        }
    }

    private PaymentGatewayConfiguration createGatewayConfiguration() {
        PaymentGatewayConfiguration configuration = new PaymentGatewayConfiguration();
        Map<String, Object> credentials = new HashMap<>();

        credentials.put("token", PaymentUtils.getSessionToken());
        // SalesRep when PaymentUtils reports a sales rep, Merchant otherwise.
        credentials.put("account_type", PaymentUtils.isSalesRep(this) ? AccountType.SalesRep : AccountType.Merchant);

        configuration.setGatewayCredentials(credentials);

        return configuration;
    }

    private void handleWebConnectivityEstablished() {
        // Clearing polling first lets a later checkAndProcess start a new poll if the network
        // drops again.
        this.polling.set(false);

        // The manager and processing type are built only on the first connection or after the poll
        // loop has cleared connected; otherwise the existing ones are reused.
        if (!this.connected) {
            LogHelper.write(tag, "handleWebConnectivityEstablished() :: network now connected");
            this.connected = true;
            this.processingManager = new OfflineProcessingManager(this, this.createGatewayConfiguration());

            this.processingType = PaymentUtils.isSalesRep(this.getApplicationContext()) ? ProcessingType.CreditCard : ProcessingType.Transaction;
        }

        // Runs on every call, whether or not the service was already connected.
        forwardPendingTransactions();
    }

    /**
     * Forwards the stored offline payments through the same worker as the periodic job, then
     * reports and stops once that run has finished.
     */
    private void forwardPendingTransactions() {
        // Each call enqueues a new request; its id is used to observe only this run.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OfflineTransactionProcessingWorker.class).build();
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueue(request);
        // observeForever has no lifecycle owner, so the observer removes itself once the work
        // reaches a finished state: succeeded, failed or cancelled.
        workManager.getWorkInfoByIdLiveData(request.getId()).observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo info) {
                if (info != null && info.getState().isFinished()) {
                    workManager.getWorkInfoByIdLiveData(request.getId()).removeObserver(this);
                    // Cleared before dispatching so that dispatchProcessingResult actually stops
                    // the service.
                    batchRunning.set(false);
                    dispatchProcessingResult();
                }
            }
        });
    }

    private void pollForWebConnectivity() {
        LogHelper.write(tag, "pollForWebConnectivity()");

        this.polling.set(true);
        // The callback goes through notifyConnectivityEstablished and runs on the main thread
        // after the poll task completes.
        new ConnectivityPollTask(this, new ConnectivityCallback() {
            @Override
            public void onConnected() {
                notifyConnectivityEstablished(PendingProcessService.this);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext());
    }

    /**
     * For example, batch mode while offline starts a poll unless one is already running;
     * single-transaction mode while offline reports at once without processing.
     */
    private void checkAndProcess() {
        if (!PaymentUtils.isNetworkConnected(this)) {
            if (this.mode == ProcessMode.SINGLE_TRANSACTION) {
                this.dispatchProcessingResult();
            } else {
                if (!this.polling.get()) {
                    this.pollForWebConnectivity();
                }
            }
        } else {
            this.beginProcessing();
        }
    }

    public void setConnected(boolean value) {
        this.connected = value;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.write(tag, "onStartCommand()");

        // A null intent, as on a sticky restart, changes no state.
        if (intent != null) {
            this.startId = startId;

            UserSettingsData userSettings = PaymentUtils.getCurrentSettings();

            // If the extra is absent, mode becomes null; null matches neither mode check below, so
            // the result is dispatched without processing.
            this.mode = (ProcessMode)intent.getSerializableExtra("process_mode");
            this.autoProcessOn = userSettings.isSettingsAutoProcessOn();

            // A single transaction that is already processed only needs its result reported; in
            // other modes the flag is ignored.
            if (intent.getBooleanExtra("offline_transaction_processed", false)) {
                if (this.mode == ProcessMode.SINGLE_TRANSACTION) {
                    this.dispatchProcessingResult();
                    return Service.START_STICKY;
                }
            }

            this.batchMode = this.mode == ProcessMode.BATCH_TRANSACTIONS;

            this.processId = intent.getLongExtra("process_id", -1);

            // For example, batch mode with auto-process on and no batch running calls
            // checkAndProcess. With auto-process off, or with a batch already running, the service
            // reports immediately.
            if (this.mode == ProcessMode.SINGLE_TRANSACTION || (this.mode == ProcessMode.BATCH_TRANSACTIONS && this.autoProcessOn && !this.batchRunning.get())) {
                this.checkAndProcess();
            } else {
                // nothing to process now; report back right away
                this.dispatchProcessingResult();
            }
        }

        return Service.START_STICKY;
    }

    /**
     * Static entry point the poll callback uses to reach the private handler.
     */
    static void notifyConnectivityEstablished(PendingProcessService service) {
        service.handleWebConnectivityEstablished();
    }
}

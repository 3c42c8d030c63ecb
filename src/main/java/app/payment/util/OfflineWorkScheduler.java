/*
 * Schedules and cancels a per-user periodic WorkManager job that runs
 * OfflineTransactionProcessingWorker. One lazily created instance keeps the application context,
 * so it does not hold on to an activity. Both methods build the unique work name from the same
 * format, so cancelOfflineWork must receive the same value that was passed to scheduleOfflineWork;
 * for "42" the name is offline_transaction_processing_user_42.
 */
package app.payment.util;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.norsalio.mobile.workers.OfflineTransactionProcessingWorker;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.util.concurrent.TimeUnit;

public final class OfflineWorkScheduler {

    private static final String TAG = "r5.m";

    private static OfflineWorkScheduler instance;
    private Context appContext;

    private OfflineWorkScheduler(Context context) {

        appContext = context.getApplicationContext();

    }

    public static OfflineWorkScheduler getInstance(Context context) {

        if (instance == null) {

            instance = new OfflineWorkScheduler(context);
        }

        return instance;
    }

    public void cancelOfflineWork(String userId) {
        LogHelper.write(TAG, "cancelOfflineProcessingWork() called");

        WorkManager.getInstance(appContext)
                .cancelUniqueWork(String.format("offline_transaction_processing_user_%s", userId));
    }

    public void scheduleOfflineWork(String tag) {
        LogHelper.write(TAG, "setupOfflineProcessingWork() called");

        // The job runs only while a network connection is available and the battery is not low.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        // Repeats every 15 minutes, the shortest interval WorkManager allows for periodic work;
        // the tag is the same string as the unique work name.
        PeriodicWorkRequest worker = new PeriodicWorkRequest.Builder(OfflineTransactionProcessingWorker.class, 15L, TimeUnit.MINUTES)
                .addTag(String.format("offline_transaction_processing_user_%s", tag))
                .setConstraints(constraints)
                .build();

        // Unique by the same name that cancelOfflineWork uses; KEEP leaves a scheduled work in place
        // when the setting is applied again.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                String.format("offline_transaction_processing_user_%s", tag),
                ExistingPeriodicWorkPolicy.KEEP, worker);
    }
}

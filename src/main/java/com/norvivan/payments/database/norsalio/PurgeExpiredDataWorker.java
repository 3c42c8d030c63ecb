package com.norvivan.payments.database.norsalio;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.norsalio.NorsaLioProcessor;

/**
 * Background WorkManager job that asks NorsaLioProcessor to drop expired stored data. doWork runs off
 * the main thread.
 */
public class PurgeExpiredDataWorker extends Worker {
    public PurgeExpiredDataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // in a fresh process no payment has opened the store yet, so there is nothing to purge
        if (NorsaLioProcessor.getInstance() != null) {
            NorsaLioProcessor.getInstance().purgeExpiredData();
        }
        return Result.success();
    }
}

package com.norvivan.payments.database.norsalio;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import saf.SafDataManager;

/**
 * Background WorkManager job that asks SafDataManager to drop expired stored data. doWork runs off
 * the main thread.
 */
public class PurgeExpiredDataWorker extends Worker {
    public PurgeExpiredDataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        SafDataManager.getInstance().purgeExpiredData();
        return Result.c();
    }
}

package com.norvivan.payments.database.norsalio;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.norsalio.NorsaLioProcessor;
import app.norsalio.NorsaLioProcessorFactory;
import app.payment.util.TransactionFactory;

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
        // in a fresh process no payment has opened the store yet: open the signed-in user's one
        if (NorsaLioProcessor.getInstance() == null) {
            new NorsaLioProcessorFactory().create(TransactionFactory.createGatewayOptions());
        }
        NorsaLioProcessor.getInstance().purgeExpiredData();
        return Result.success();
    }
}

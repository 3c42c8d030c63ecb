/*
 * Opens the offline store through a real transaction manager on a test WorkManager, stores one row
 * past the retention and one fresh row, then makes the periodic purge due and counts the rows left
 * in the store's SQLite file. This WorkManager runs work on a real background thread, so the test
 * polls the row count rather than expecting the purge to finish inside setPeriodDelayMet.
 */
package com.norsalio.mobile.offline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norsalio.mobile.AppTest;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.transaction.TransactionManager;
import gatewaytypes.GatewayType;
import options.CacheSettings;
import options.GatewayOptions;

/**
 * The purge job: opening the offline store schedules the periodic purge, and its run deletes the stored rows older
 * than the retention.
 */
@Config(application = Application.class)
public class PurgeJobTest extends AppTest {

    @Test
    public void scheduledPurgeDeletesRowsOlderThanTheRetention() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        PaymentGatewayConfiguration gateway = new PaymentGatewayConfiguration();
        gateway.setGatewayType(GatewayType.NORSALIO);
        // The database name given here, "norsalio_purge", is the file that storedRows opens.
        TransactionManager.getInstance().initializeWithSaf(context, null, new TransactionConfiguration(), gateway,
                new GatewayOptions(context, "norsalio_purge", "password",
                        new CacheSettings(true, 10 * 60 * 1000, TimeUnit.HOURS), GatewayType.NORSALIO));
        // One second older than the retention, so the purge must delete this row and keep the
        // fresh one.
        OfflineStoreRulesTest.storeRowAt(System.currentTimeMillis() - OfflineStoreRulesTest.RETENTION - 1000);
        OfflineStoreRulesTest.storeRowAt(System.currentTimeMillis());

        List<WorkInfo> purge = WorkManager.getInstance(context).getWorkInfosForUniqueWork("periodic_purge_expired_data").get();
        // Exactly one run is queued under the unique name, which shows that opening the store
        // scheduled it.
        assertEquals(1, purge.size());
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(purge.get(0).getId());
        // Polls up to 100 times at 20 ms, about two seconds, while both rows are still there.
        for (int i = 0; i < 100 && storedRows(context) == 2; i++) {
            Thread.sleep(20);
        }

        assertEquals(1, storedRows(context));
    }

    private static long storedRows(Context context) {
        // Opened read-only, and try-with-resources closes both the database and the cursor;
        // COUNT(*) always returns one row, so moveToFirst needs no check.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("norsalio_purge").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM saf_transaction", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}

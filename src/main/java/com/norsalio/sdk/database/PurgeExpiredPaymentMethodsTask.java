/*
 * Background job that deletes CrediCard rows whose CaptureTime is more than 14 days before now,
 * then reports to an optional listener. An SQLiteException is logged and cancels the task, so
 * AsyncTask calls onCancelled (onError) instead of onPostExecute (onComplete).
 */
package com.norsalio.sdk.database;

import android.content.Context;

import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;

import net.sqlcipher.database.SQLiteException;

/**
 * Attempts to remove all local storage for payment methods older than 14 days.
 *
 */
public class PurgeExpiredPaymentMethodsTask extends DatabaseTask<Void, Void> {
    private static final String TAG = PurgeExpiredPaymentMethodsTask.class.getCanonicalName();

    private DatabaseManager.DatabaseOperationListener mListener;

    public PurgeExpiredPaymentMethodsTask(Context context, DatabaseManager.DatabaseOperationListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            setupDatabaseConnection();
            // 1209600000 ms is 14 × 24 × 3600 × 1000, so a card captured 15 days ago has a smaller
            // CaptureTime and is deleted.
            final long EXPIRATION_TIME = System.currentTimeMillis() - 1209600000L;
            // Index 1 of CREDIT_CARDS_TABLE_COLUMN_NAMES is CaptureTime, and the cutoff is bound
            // as a decimal string.
            mDb.delete("CrediCard", SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[1] + "<?", new String[]{EXPIRATION_TIME + ""});
        } catch (SQLiteException ex) {
            LogHelper.write(TAG, ex);
            cancel(true);
        } finally {
            tearDownDatabaseConnection();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onError();
        }
    }

    @Override
    protected void onPostExecute(Void nothing) {
        if (mListener != null) {
            mListener.onComplete();
        }
    }
}

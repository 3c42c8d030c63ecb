/*
 * Looks up one TransactionEvents row, by TransactionID or by rowid depending on the Mode given at
 * construction. It reads that row's non-sensitive columns and passes the event to the listener's
 * onResult. A database error cancels the task and is reported as onError.
 */
package com.norsalio.sdk.database;

import android.content.Context;

import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteException;

public class LoadTransactionTask extends DatabaseTask<Long, TransactionEvent> {
    public static final String TAG = LoadTransactionTask.class.getCanonicalName();
    private DatabaseManager.DatabaseResultsListener<TransactionEvent> mListener;
    private Mode mMode;

    public LoadTransactionTask(Context context, DatabaseManager.DatabaseResultsListener<TransactionEvent> listener, Mode mode) {
        super(context);
        mListener = listener;
        mMode = mode;
    }

    @Override
    protected TransactionEvent doInBackground(Long... params) {
        TransactionEvent event = null;

        try {
            setupDatabaseConnection();
            long id = params[0];

            Cursor cursor;
            // Only TRANSACTION_ID selects the TransactionID column; ROW and a null mode both query
            // by rowid. The id is bound as text, so 42 becomes "42".
            if (mMode == Mode.TRANSACTION_ID) {
                cursor = mDb.query("TransactionEvents",
                        SQLiteHelper.TRANSACTION_NON_SENSITIVE_DATA_SPAN, "TransactionID" + " = " +
                                "? ", new String[]{id
                                + ""}, null, null, null);
            } else {
                cursor = mDb.query("TransactionEvents",
                        SQLiteHelper.TRANSACTION_NON_SENSITIVE_DATA_SPAN, "rowid" + " = " +
                                "? ", new String[]{id +
                                ""}, null, null, null);
            }

            // Only the first matching row is used; with no match, event stays null.
            if (cursor.moveToFirst()) {
                event = TransactionEvent.createTransactionEventFromCursor(cursor);
            }

            cursor.close();
        } catch (SQLiteException e) {
            LogHelper.write(TAG, e);
            cancel(true);
        } finally {
            tearDownDatabaseConnection();
        }
        return event;
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onError();
        }
    }

    @Override
    protected void onPostExecute(TransactionEvent event) {
        // A missing row reaches neither onResult nor onError, so the listener hears nothing.
        if (mListener != null && event != null) {
            mListener.onResult(event);
        }
    }

    public enum Mode {ROW, TRANSACTION_ID}
}

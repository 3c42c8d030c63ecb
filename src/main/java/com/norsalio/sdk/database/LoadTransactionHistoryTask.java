/*
 * Reads the non-sensitive columns of the newest TransactionEvents rows, ordered by TransactionTime
 * descending and capped by the first parameter. The events go to a DatabaseResultsListener, or the
 * listener gets onError if the query throws.
 */
package com.norsalio.sdk.database;

import android.content.Context;

import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteException;

public class LoadTransactionHistoryTask extends DatabaseTask<Long, List<TransactionEvent>> {
    private DatabaseManager.DatabaseResultsListener<TransactionEvent> mListener;
    private static final String TAG = LoadTransactionHistoryTask.class.getCanonicalName();

    public LoadTransactionHistoryTask(Context context, DatabaseManager.DatabaseResultsListener<TransactionEvent> listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected List<TransactionEvent> doInBackground(Long... params) {
        List<TransactionEvent> transactions = null;

        try {
            setupDatabaseConnection();
            // The caller must pass the row limit as the first value. It becomes the LIMIT text, so
            // 20 yields "20" and at most twenty events.
            long maxResults = params[0];

            Cursor cursor = mDb.query("TransactionEvents",
                    SQLiteHelper.TRANSACTION_NON_SENSITIVE_DATA_SPAN, null, null, null, null,
                    "TransactionTime DESC", maxResults + "");
            // The list is created only after the query succeeds, so a failed query leaves it null
            // and no results are delivered.
            transactions = new ArrayList<>();

            // moveToNext starts before the first row, so every row is read once and an empty table
            // gives an empty list.
            while (cursor.moveToNext()) {
                TransactionEvent event = TransactionEvent.createTransactionEventFromCursor(cursor);
                transactions.add(event);
            }
            cursor.close();
        } catch (SQLiteException e) {
            LogHelper.write(TAG, e);
            cancel(true);
        } finally {
            tearDownDatabaseConnection();
        }

        return transactions;
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onError();
        }
    }

    @Override
    protected void onPostExecute(List<TransactionEvent> list) {
        if (mListener != null && list != null) {
            mListener.onResults(list);
        }
    }

}

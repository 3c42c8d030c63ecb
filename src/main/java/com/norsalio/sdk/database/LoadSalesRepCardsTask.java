/*
 * Loads every row of the CrediCard table in the background, newest CaptureTime first, and converts
 * each row with CreditCard.createCreditCardFromCursor. The list goes to a DatabaseResultsListener.
 * A database error cancels the task, which the listener receives as onError instead of results.
 */
package com.norsalio.sdk.database;

import android.content.Context;

import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteException;

public class LoadSalesRepCardsTask extends DatabaseTask<Void, List<BaseCreditCard>> {
    private DatabaseManager.DatabaseResultsListener<BaseCreditCard> mListener;
    private static final String TAG = LoadSalesRepCardsTask.class.getCanonicalName();

    public LoadSalesRepCardsTask(final Context context, DatabaseManager.DatabaseResultsListener<BaseCreditCard> listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected List<BaseCreditCard> doInBackground(Void... params) {
        // Stays null if opening the connection throws, so onPostExecute then skips the listener.
        List<BaseCreditCard> salesRepCards = null;

        try {
            setupDatabaseConnection();
            salesRepCards = new ArrayList<>();
            Cursor cursor = mDb.rawQuery("SELECT * FROM CrediCard ORDER BY CaptureTime" + " DESC", null);

            if (cursor != null) {
                // For an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop adds nothing and an empty list is delivered.
                for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
                    salesRepCards.add(CreditCard.createCreditCardFromCursor(cursor));
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            LogHelper.write(TAG, e);
            cancel(true);
        } finally {
            // Runs on success and on failure alike, so the connection is always torn down.
            tearDownDatabaseConnection();
        }

        return salesRepCards;
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onError();
        }
    }

    @Override
    protected void onPostExecute(List<BaseCreditCard> list) {
        if (mListener != null && list != null) {
            mListener.onResults(list);
        }
    }
}

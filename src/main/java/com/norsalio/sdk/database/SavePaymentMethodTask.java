/*
 * Background job that writes one CreditCard into the CrediCard table. It inserts the card when its
 * row id is 0, otherwise updates the row with that id, and stores a newly generated row id back on
 * the card. SQLite errors cancel the task so the listener gets onError; otherwise it gets
 * onComplete.
 */
package com.norsalio.sdk.database;

import android.content.ContentValues;
import android.content.Context;

import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

public class SavePaymentMethodTask extends DatabaseTask<CreditCard, Void> {

    private static final String TAG = SavePaymentMethodTask.class.getCanonicalName();

    private DatabaseManager.DatabaseOperationListener mDatabaseOperationListener;

    public SavePaymentMethodTask(Context context, DatabaseManager.DatabaseOperationListener listener) {
        super(context);
        mDatabaseOperationListener = listener;
    }

    @Override
    protected Void doInBackground(CreditCard... creditCards) {

        // Null or empty input skips the database entirely but still reaches onPostExecute, so the
        // listener sees onComplete.
        if (creditCards == null || creditCards.length <= 0) {
            return null;
        }

        try {
            setupDatabaseConnection();

            // Only the first card is saved, and any extra arguments are ignored.
            CreditCard mCard = creditCards[0];
            ContentValues values = new ContentValues();
            // Every column except rowid (0) and Track3 (9) is filled, so Track3 is null on insert
            // and keeps its old value on update.
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[1], mCard.getCaptureTime());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[2], mCard.getCardHolderName());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[3], mCard.getCardNumber());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[4], mCard.getCardType());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[6], mCard.getExpirationDate());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[5], mCard.getZipCode());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[7], mCard.getTrack1());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[8], mCard.getTrack2());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[10], mCard.getEmulatedTrackData());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[11], mCard.getKsn());
            // EncryptionType is stored by enum name and the reader type by ordinal, so reordering
            // that enum's constants changes how stored rows read back.
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[12], mCard.getEncryptionType().name());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[13], mCard.getEncryptingDeviceType().ordinal());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[14], mCard.getTag());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[15], mCard.getCaptureOfflineStatus().value);
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[16], mCard.getPayerID());
            values.put(SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[17], mCard.getPaymentMethodID());

            if (mCard.getRowId() == 0) {
                LogHelper.write(TAG, "store new card"+toString());
                // The generated rowid is written onto the caller's card, so saving the same object
                // again takes the update branch.
                Long rowId = mDb.insert("CrediCard", null, values);
                mCard.setRowId(rowId);
            } else {
                LogHelper.write(TAG, ": update card with id "+mCard.getRowId()+", "+toString());
                String where = SQLiteHelper.CREDIT_CARDS_TABLE_COLUMN_NAMES[0] + "=?";
                List<String> whereArgs = new ArrayList<>();
                whereArgs.add(mCard.getRowId() + "");
                // The update matches on rowid only. If no row has that id, nothing is written and
                // no error is raised.
                mDb.update("CrediCard", values, where, whereArgs.toArray(new String[0]));
            }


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
        if (mDatabaseOperationListener != null) {
            mDatabaseOperationListener.onError();
        }
    }

    @Override
    protected void onPostExecute(Void nothing) {
        if (mDatabaseOperationListener != null) {
            mDatabaseOperationListener.onComplete();
        }
    }
}

/*
 * Background job that deletes TransactionEvents rows with a TransactionTime over 45 days old. It
 * then deletes files in the signature folder whose modification time is older than the same
 * cutoff. doInBackground returns true or false rather than cancelling, and onPostExecute maps that
 * to the listener's onComplete or onError.
 */
package com.norsalio.sdk.database;

import android.content.Context;

import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.SignatureManager;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.io.File;

import net.sqlcipher.database.SQLiteException;

/**
 * Attempts to remove all local storage for transactions older than 45 days
 *
 */
public class PurgeExpiredTransactionsTask extends DatabaseTask<Void, Boolean> {

    private static final String TAG = PurgeExpiredTransactionsTask.class.getCanonicalName();

    private DatabaseManager.DatabaseOperationListener mListener;

    public PurgeExpiredTransactionsTask(Context context, DatabaseManager.DatabaseOperationListener listener) {
        super(context);
        mListener = listener;
    }

    /**
     * Each file's lastModified is checked against the cutoff, not against the row it belongs to,
     * so any file in the folder older than the cutoff is removed. A missing folder makes listFiles
     * return null, and then nothing happens.
     */
    private void deleteExpiredSignatureImages(long expirationTime) {
        String basePath = SignatureManager.getSignaturesFolderLocation(mContext);
        File dir = new File(basePath);
        File[] files = dir.listFiles();

        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.lastModified() < expirationTime) {
                file.delete();
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            setupDatabaseConnection();
            // 3888000000 ms equals 45 days.
            final long EXPIRATION_TIME = System.currentTimeMillis() - 3888000000L;
            mDb.delete("TransactionEvents", SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[0] + "<?", new String[]{EXPIRATION_TIME + ""});

            //delete related signatures
            deleteExpiredSignatureImages(EXPIRATION_TIME);

        } catch (SQLiteException ex) {
            LogHelper.write(TAG, ex);
            // The exception skips the image sweep, so no files are removed when the row delete
            // fails.
            return false;
        } finally {
            tearDownDatabaseConnection();
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean sucess) {
        if (mListener != null) {
            if (sucess) {
                mListener.onComplete();
            } else {
                mListener.onError();
            }
        }

    }
}

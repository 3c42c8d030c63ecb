/*
 * Background job that upserts one TransactionEvent into TransactionEvents and then records its
 * signature. The signature is either a path the event already carries or a bitmap written to a
 * JPEG in the signature folder. The event gets an id if it has none, the column values are built,
 * and then insert or update is chosen by row id and a TransactionID lookup. The event object is
 * changed along the way (id, row id, signature location), and its row id is returned to the
 * listener; an SQLiteException cancels the task so onError runs instead.
 */
package com.norsalio.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.SignatureManager;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.CardHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

public class SaveTransactionTask extends DatabaseTask<TransactionEvent, Long> {

    private static final String TAG = SaveTransactionTask.class.getCanonicalName();


    private DatabaseManager.DatabaseOperationListener mDatabaseOperationListener;

    public SaveTransactionTask(Context context, DatabaseManager.DatabaseOperationListener listener) {
        super(context);
        mDatabaseOperationListener = listener;
    }


    @Override
    protected Long doInBackground(TransactionEvent... transactionEvents) {
        TransactionEvent transactionEvent = transactionEvents[0];

        try {
            setupDatabaseConnection();
            ContentValues values = new ContentValues();

            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[0], transactionEvent.getTransactionTime());

            // An empty or "0" id is replaced by a time-based one: status 1 at currentTimeMillis
            // 123 gives "TxDcl123", and any other status gives "Tx123". This runs before index 21
            // is filled, so the generated id is what gets stored.
            if (TextUtils.isEmpty(transactionEvent.getTransactionId()) || "0".equals(transactionEvent.getTransactionId())) {
                String generatedId = transactionEvent.getStatus() == 1 ? "TxDcl" + System.currentTimeMillis() : "Tx" + System.currentTimeMillis();
                transactionEvent.setTransactionId(generatedId);
            }

            if (transactionEvent.getCardNumber() != null) {
                // The stored value is CardHelper.maskCardNumber's result with spaces stripped. A
                // null number is stored as an empty string rather than null.
                values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[1], CardHelper.maskCardNumber(transactionEvent.getCardNumber()).replace(" ", ""));
            } else {
                values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[1], "");
            }

            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[2], transactionEvent.getExpirationDate());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[3], transactionEvent.getTip());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[4], transactionEvent.getSalesTax());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[5], transactionEvent.getAmount());

            // Name goes to index 7 and email to index 6 because the array lists CardHolderEmail
            // before CardHolderName.
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[7], transactionEvent.getName());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[6], transactionEvent.getEmail());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[8], transactionEvent.getInvoice());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[9], transactionEvent.getAVSCode());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[10], transactionEvent.getAuthCode());

            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[11], transactionEvent.getCardType());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[12], transactionEvent.getStatus());

            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[13], transactionEvent.getNorsaLioStatus().value);

            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[14], transactionEvent.getTransactionType());
            // Indices 15, 17–20, 22, 25–26, 28 and 32–35 are not set here, so on update those
            // columns keep their old values. Signature (22) is written later by its own update.
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[16], transactionEvent.getZipCode());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[21], transactionEvent.getTransactionId());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[23], transactionEvent.getTransactionState());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[24], transactionEvent.getTendered());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[27], transactionEvent.getReturnedAmount());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[29], transactionEvent.getResponseCode());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[30], transactionEvent.getResponseMessage());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[31], transactionEvent.getStatusMessage());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[36], transactionEvent.getFee());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[37], transactionEvent.getPaymenMethodId());
            values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[38], transactionEvent.getPayerId());

            //there is no rowid
            if (transactionEvent.getRowId() == 0) {
                LogHelper.write(TAG, "TransactionEvent :: we have tid " + transactionEvent.getTransactionId());
                // With no row id the event may still already be stored, so the row is looked up by
                // TransactionID. Exactly one hit means the event adopts that rowid and updates the
                // row; any other count inserts.
                Cursor c = mDb.query("TransactionEvents", new String[]{"rowid"}, "TransactionID=?", new String[]{transactionEvent.getTransactionId()}, null, null, null);
                try {
                LogHelper.write(TAG, "TransactionEvent :: count = " + c.getCount());
                if (c.getCount() == 1) {
                    //possible update
                    c.moveToFirst();
                    transactionEvent.setRowId(c.getLong(0));

                    LogHelper.write(TAG, "TransactionEvent :: update");
                    mDb.update("TransactionEvents", values, "rowID = ?", new String[]{transactionEvent.getRowId() + ""});
                } else {
                    // insert returns the new rowid, which becomes the event's row id and the
                    // task's result.
                    transactionEvent.setRowId(mDb.insert("TransactionEvents", null, values));
                }
                } finally {
                    // The cursor is closed even if the update or insert throws.
                    c.close();
                }

            } else {
                //there is rowid
                StringBuilder whereClause = new StringBuilder();
                // With a known row id, the update matches that rowid or the event's TransactionID,
                // so a row stored under the same TransactionID with another rowid is also
                // overwritten.
                whereClause.append(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[17]).append("=?");
                List<String> whereArgs = new ArrayList<>();
                whereArgs.add(transactionEvent.getRowId() + "");
                if (!TextUtils.isEmpty(transactionEvent.getTransactionId())) {
                    whereClause.append(" OR ").append(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[21]).append("=?");
                    whereArgs.add(transactionEvent.getTransactionId());
                }
                mDb.update("TransactionEvents", values, whereClause.toString(), whereArgs.toArray(new String[0]));
            }

            // Signature handling needs a row id to key on. An existing location takes precedence,
            // and the bitmap is only written when no location is set.
            if (!TextUtils.isEmpty(transactionEvent.getSignatureLocation()) && transactionEvent.getRowId() != 0) {
                values.clear();
                values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[22], transactionEvent.getSignatureLocation());
                mDb.update("TransactionEvents", values, "rowID = ?", new String[]{transactionEvent.getRowId() + ""});
            } else if (transactionEvent.getSignatureImage() != null && transactionEvent.getRowId() != 0) {

                FileOutputStream out = null;

                try {

                    // The folder string is concatenated directly with the row id, e.g. row 42
                    // gives folder + "42.jpeg", so the folder value must end with a separator.
                    transactionEvent.setSignatureLocation(SignatureManager.getSignaturesFolderLocation(mContext) + transactionEvent.getRowId() + ".jpeg");

                    File mFile = new File(transactionEvent.getSignatureLocation());
                    // Missing folders are created before the stream opens. The result is not
                    // checked, so a failure surfaces as an IOException from FileOutputStream.
                    mFile.getParentFile().mkdirs();

                    out = new FileOutputStream(mFile);
                    //save the image

                    transactionEvent.getSignatureImage().compress(Bitmap.CompressFormat.JPEG, 100, out);

                    values.clear();
                    values.put(SQLiteHelper.TRANSACTION_EVENTS_TABLE_COLUMN_NAMES[22], transactionEvent.getSignatureLocation());
                    // The row is pointed at the file only after compress has run, so the Signature
                    // column stays untouched when opening the stream fails.
                    mDb.update("TransactionEvents", values, "rowID = ?", new String[]{transactionEvent.getRowId() + ""});

                } catch (IOException e) {
                    e.printStackTrace();
                    // Clearing the location on I/O failure keeps the event from pointing at a file
                    // that may not exist.
                    transactionEvent.setSignatureLocation(null);
                } finally {
                    // Flush and close sit in separate try blocks, so a failing flush still lets
                    // close release the file.
                    try {
                        if (out != null) {
                            out.flush();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                }
            }
        } catch (SQLiteException ex) {
            LogHelper.write(TAG, ex);
            cancel(true);
        } finally {
            tearDownDatabaseConnection();
        }

        // This is returned even after cancellation, but AsyncTask then calls onCancelled instead
        // of onPostExecute, so the value never reaches the listener.
        return transactionEvent.getRowId();
    }

    @Override
    protected void onCancelled() {
        if (mDatabaseOperationListener != null) {
            mDatabaseOperationListener.onError();
        }
    }

    @Override
    protected void onPostExecute(Long rowID) {
        if (mDatabaseOperationListener != null) {
            // Hands over the row id from doInBackground so the caller can address this transaction
            // by rowid.
            mDatabaseOperationListener.onComplete(rowID);
        }
    }

}

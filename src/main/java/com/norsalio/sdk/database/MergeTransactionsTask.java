/*
 * Writes incoming TransactionData into TransactionEvents using batched REPLACE INTO ... SELECT
 * statements, with one SELECT per transaction joined by UNION ALL. createInsertBuilder lists the
 * columns. For each row, populateInsertionArgs appends the matching values: placeholders for
 * supplied fields, and for columns that keep their stored value, a subquery that reads the
 * existing row with the same TransactionID. Column order and value order must stay aligned, since
 * both walk TRANSACTION_NON_SENSITIVE_DATA_SPAN in the same order. The listener gets onComplete
 * after the statements run, or onError if one throws.
 */
package com.norsalio.sdk.database;

import android.content.Context;
import android.text.TextUtils;

import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

public class MergeTransactionsTask extends DatabaseTask<TransactionData[], Void> {
    private DatabaseManager.DatabaseOperationListener mListener;
    // query arguments collected before a batch statement is executed
    private final static int MAXIMUM_TRANSACTIONS = 400;
    private static final String TAG = MergeTransactionsTask.class.getCanonicalName();

    public MergeTransactionsTask(final Context context, DatabaseManager.DatabaseOperationListener listener) {
        super(context);
        mListener = listener;
    }

    /**
     * Adds a scalar subquery that reads one column from the row with the given TransactionID,
     * binding that id as its only argument. If no such row exists, the subquery yields NULL for
     * that column.
     */
    private void copyExistingColumnValueOver(List<Object> args, StringBuilder query, String col, String transactionId) {
        query.append(",(SELECT ").append(col).append(" FROM ").append("TransactionEvents")
                .append(" WHERE ").append("TransactionID").append("=?)");

        args.add(transactionId);
    }

    private StringBuilder createInsertBuilder() {
        String[] nonSecuredCols = SQLiteHelper.TRANSACTION_NON_SENSITIVE_DATA_SPAN;

        StringBuilder builder = new StringBuilder(551);
        builder.append("REPLACE INTO ").append("TransactionEvents")
                .append(" (").append("Amount").append(',')
                .append("CardNumber").append(',')
                .append("Tip").append(',')
                .append("InvoiceNumber").append(',')
                .append("TransactionTime").append(',')
                .append("Status").append(',')
                .append("NorsaLioStatus").append(',')
                .append("TransactionID").append(',')
                .append("AuthCode").append(',')
                .append("AVSCode").append(',')
                .append("SalesTax").append(',')
                .append("CardHolderName").append(',')
                .append("Fee").append(',')
                .append("TransactionType").append(',')
                .append("CardHolderEmail");

        // Columns outside isColumnMutable are appended after the fixed fifteen, in array order, so
        // no column is named twice. populateInsertionArgs walks the same array in the same order,
        // so each subquery lands under its own column.
        for (String col : nonSecuredCols) {
            if (!isColumnMutable(col)) {
                builder.append(',').append(col);
            }
        }

        return builder.append(")");
    }

    // columns filled from the incoming transaction data; all other columns keep their stored values
    private boolean isColumnMutable(String col) {
        return col.equals("Amount") || col.equals(
                "CardNumber") || col.equals(
                "Tip") || col.equals(
                "InvoiceNumber") || col.equals(
                "CardHolderEmail") || col.equals(
                "TransactionTime") || col.equals(
                "Status") || col.equals(
                "NorsaLioStatus") || col.equals(
                "TransactionID") || col.equals(
                "AuthCode") || col.equals(
                "AVSCode") || col.equals(
                "SalesTax") || col.equals(
                "CardHolderName") || col.equals(
                "Fee") || col.equals(
                "TransactionType");
    }

    /**
     * The first thirteen values fill the row's placeholders in the fixed column order. Every later
     * append extends the same SELECT, so nothing may be added to the query between the placeholder
     * group and this call.
     */
    private void populateInsertionArgs(TransactionEvent eventLogTransaction, List<Object> args, StringBuilder insertTransactionQueryStringBuilder) {

        args.add(eventLogTransaction.getAmount());
        args.add(eventLogTransaction.getCardNumber());
        args.add(eventLogTransaction.getTip());
        args.add(eventLogTransaction.getInvoice());
        args.add(eventLogTransaction.getTransactionTime());
        args.add(eventLogTransaction.getStatus());
        args.add(eventLogTransaction.getNorsaLioStatus().value);
        args.add(eventLogTransaction.getTransactionId());
        args.add(eventLogTransaction.getAuthCode());
        args.add(eventLogTransaction.getAVSCode());
        args.add(eventLogTransaction.getSalesTax());
        // Runs of spaces in the card holder name collapse to one, so "A   B" becomes "A B". A null
        // or empty name is stored as an empty string.
        args.add(TextUtils.isEmpty(eventLogTransaction.getName()) ? "" : eventLogTransaction.getName().replaceAll(" +", " "));
        args.add(eventLogTransaction.getFee());

        // For status 1 the stored TransactionType is kept. That is why such a row's SELECT has
        // thirteen placeholders instead of fourteen: the subquery supplies the fourteenth value.
        if (eventLogTransaction.getStatus() == 1) {
            copyExistingColumnValueOver(args, insertTransactionQueryStringBuilder, "TransactionType", eventLogTransaction.getTransactionId());
        } else {
            args.add(eventLogTransaction.getTransactionType());
        }

        // If the eventLogTransaction has an email use the email value in the event log
        if (!TextUtils.isEmpty(eventLogTransaction.getEmail())) {
            insertTransactionQueryStringBuilder.append(",?");
            args.add(eventLogTransaction.getEmail());
        } else {
            // otherwise keep the email stored for this transaction
            copyExistingColumnValueOver(args, insertTransactionQueryStringBuilder, "CardHolderEmail", eventLogTransaction.getTransactionId());
        }

        // any non updateable TXN event log related columns should be merged in from the existing TXN entry
        for (String col : SQLiteHelper.TRANSACTION_NON_SENSITIVE_DATA_SPAN) {
            if (!isColumnMutable(col)) {
                copyExistingColumnValueOver(args, insertTransactionQueryStringBuilder, col, eventLogTransaction.getTransactionId());
            }
        }
    }

    @Override
    protected Void doInBackground(TransactionData[]... params) {

        // With no parameters nothing is written, yet onPostExecute still reports onComplete.
        if (params != null && params.length > 0) {

            try {
                setupDatabaseConnection();

                TransactionData[] transactions = params[0];

                List<Object> insertArgs = new ArrayList<>(MAXIMUM_TRANSACTIONS);
                StringBuilder insertQuery = createInsertBuilder();

                for (TransactionData eventLogTransaction : transactions) {
                    TransactionEvent event = TransactionEvent.createTransactionEventFromExternalTransactionData(eventLogTransaction);

                    // The first row of each batch opens with SELECT and later rows with UNION ALL
                    // SELECT, decided by whether any arguments are pending.
                    insertQuery.append(insertArgs.size() > 0 ? " UNION ALL SELECT " : " SELECT ").append(event.getStatus() == 1 ? " ?,?,?,?,?,?,?,?,?,?,?,?,?" : " ?,?,?,?,?,?,?,?,?,?,?,?,?,?");

                    populateInsertionArgs(event, insertArgs, insertQuery);

                    // The threshold counts arguments, not rows, and is checked only after a whole
                    // row is added, so a batch can pass 400 by part of one row. If each row adds
                    // 20 arguments, the twentieth row reaches 400 and triggers the write.
                    if (insertArgs.size() >= MAXIMUM_TRANSACTIONS) {
                        LogHelper.write(TAG, "Query: " + insertQuery.toString());
                        mDb.execSQL(insertQuery.toString(), insertArgs.toArray());
                        // Clearing the arguments and rebuilding the column list starts the next
                        // batch, whose first row again uses plain SELECT.
                        insertArgs.clear();
                        insertQuery = createInsertBuilder();
                    }
                }

                // Rows left below the threshold go out in a final statement; an empty array runs
                // none.
                if (insertArgs.size() > 0) {
                    mDb.execSQL(insertQuery.toString(), insertArgs.toArray());
                }
            } catch (SQLiteException e) {
                LogHelper.write(TAG, e);
                // A throwing statement stops further batches, and cancelling the task leads the
                // listener to receive onError.
                cancel(true);
            } finally {
                tearDownDatabaseConnection();
            }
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
    protected void onPostExecute(Void result) {
        if (mListener != null) {
            mListener.onComplete();
        }
    }
}

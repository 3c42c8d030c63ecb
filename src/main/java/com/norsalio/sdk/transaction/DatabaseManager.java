package com.norsalio.sdk.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norsalio.sdk.database.LoadSalesRepCardsTask;
import com.norsalio.sdk.database.LoadTransactionHistoryTask;
import com.norsalio.sdk.database.LoadTransactionTask;
import com.norsalio.sdk.database.MergeTransactionsTask;
import com.norsalio.sdk.database.PurgeExpiredPaymentMethodsTask;
import com.norsalio.sdk.database.PurgeExpiredTransactionsTask;
import com.norsalio.sdk.database.SQLiteHelper;
import com.norsalio.sdk.database.SavePaymentMethodTask;
import com.norsalio.sdk.database.SaveTransactionTask;
import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.ObscuredSharedPreferences;

import java.io.File;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A singleton class for managing a transaction and payment method cache
 * database
 *
 */
public final class DatabaseManager {

    // Internal members
    private static final String TAG = DatabaseManager.class.getName();
    /**
     * Renaming this file or the key below makes setup treat the device as not yet migrated and
     * delete the database again.
     */
    private final static String DATABASE_MANAGEMENT_PREFERENCES_NAME = "DatabaseManagementPreferences";
    private final static String DATABASE_MANAGEMENT_SQL_CIPHER_MIGRATION_KEY = "sql_cipher_database_migrated";

    // Application level reference
    private static DatabaseManager sInstance;

    // Internal members
    private Context mContext;
    /**
     * This stays false unless init gets a configuration that allows saving, and in that case the
     * save calls do nothing.
     */
    private boolean mSaveEnabled;
    private String mUserId;



    // Defaults to nothing
    private DatabaseManager() {
    }

    /*
     * Obscured preferences holding the database management state.
     */
    private SharedPreferences getDatabasePreferences(Context context) {
        // The preferences are always taken from the application context and wrapped in
        // ObscuredSharedPreferences.
        return new ObscuredSharedPreferences(context, context.getApplicationContext().getSharedPreferences(DATABASE_MANAGEMENT_PREFERENCES_NAME, Context.MODE_PRIVATE));
    }


    // Exposed singleton instance
    public static DatabaseManager getInstance() {
        // Callers must run init first. An instance created here has no context or user id.
        if (sInstance == null) {
            synchronized (DatabaseManager.class) {
                sInstance = new DatabaseManager();
            }
        }
        return sInstance;
    }

    public static void init(Context context, String userId, Configuration configuration) {
        // Each call replaces the current instance, so state from an earlier init is dropped.
        sInstance = new DatabaseManager();
        sInstance.setup(context, userId, configuration);
    }

    private void setSaveEnabled(boolean saveEnabled) {
        mSaveEnabled = saveEnabled;
    }

    private void setUserId(String userId) {
        mUserId = userId;
    }

    private void setup(Context context, String userId, Configuration configuration) {

        // Set up application context
        setContext(context.getApplicationContext());

        setUserId(userId);

        if (configuration != null) {
            setSaveEnabled(configuration.isSaveAllowed());
        }

        // The SQLCipher native libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(sInstance.getContext());

        // This branch runs once per install. The flag is written before the file is removed, so it
        // does not run again on the next start.
        if (!sInstance.getDatabasePreferences(context).getBoolean(DATABASE_MANAGEMENT_SQL_CIPHER_MIGRATION_KEY, false)) {
            ObscuredSharedPreferences.Editor preferencesEditor = ((ObscuredSharedPreferences) sInstance.getDatabasePreferences(context)).edit();
            preferencesEditor.putBoolean(DATABASE_MANAGEMENT_SQL_CIPHER_MIGRATION_KEY, true);
            preferencesEditor.apply();

            // Remove the existing database file on the first run with SQLCipher
            File file = context.getApplicationContext().getDatabasePath(SQLiteHelper.getDbName());
            file.mkdirs();
            file.delete();
        }
    }

    public static class Configuration {
        private boolean mSaveAllowed;

        public void setSaveAllowed(boolean saveAllowed) {
            this.mSaveAllowed = saveAllowed;
        }

        boolean isSaveAllowed() {
            return mSaveAllowed;
        }
    }

    public interface DatabaseOperationListener {

        void onComplete();

        void onComplete(Long... extra);

        void onError();
    }

    public interface DatabaseResultsListener<T> {

        void onResult(T result);

        void onResults(List<T> results);

        void onError();
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * A method to load stored sales rep cards
     *
     * @param listener
     *            The listener to receive the results
     */
    public void loadSalesRepCards(DatabaseResultsListener<BaseCreditCard> listener) {
        new LoadSalesRepCardsTask(mContext, listener).execute();
    }

    /**
     * Loads the history of transactions from storage
     *
     * @param limit
     *            The maximum number of transactions to load
     * @param listener
     */
    public void loadTransactionHistoryFromCache(long limit, DatabaseResultsListener<TransactionEvent> listener) {
        LogHelper.write(TAG, "loadTransactionHistoryFromCache() :: limit->" + limit);
        new LoadTransactionHistoryTask(mContext, listener).execute(limit);
    }

    /**
     * Loads a transaction from the database given the rowId
     *
     * @param rowId
     *            The local database rowId for the transaction
     * @param listener
     *            The transaction listener to respond to
     */
    public void loadTransactionWithRowId(long rowId, DatabaseResultsListener<TransactionEvent> listener) {
        LogHelper.write(TAG, "loadTransactionWithRowId() :: rowId->" + rowId);
        // Runs on the thread pool instead of the serial executor that execute() uses. A lookup by
        // id therefore does not queue behind saves and merges.
        new LoadTransactionTask(mContext, listener, LoadTransactionTask.Mode.ROW).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rowId);
    }

    /**
     * Loads a transaction from the database given the transactionId
     *
     * @param transactionId
     *            The transactionId for the transaction
     * @param listener
     *            The transaction listener to respond to
     */
    public void loadTransactionWithTransactionId(long transactionId, DatabaseResultsListener<TransactionEvent> listener) {
        LogHelper.write(TAG, "loadTransactionWithTransactionId() :: transactionId->" + transactionId);
        new LoadTransactionTask(mContext, listener, LoadTransactionTask.Mode.TRANSACTION_ID).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, transactionId);
    }

    /**
     * Merges an array of remote transaction items into local storage
     *
     * @param transactions
     */
    public void mergeRemoteTransactionsIntoLocal(TransactionData[] transactions, DatabaseOperationListener listener) {
        LogHelper.write(TAG, "mergeRemoteTransactionsIntoLocal()");
        new MergeTransactionsTask(mContext, listener).execute(transactions);
    }

    /**
     * Purges expired stored payment methods on the device
     */
    public void purgeExpiredStoredPaymentMethods(DatabaseManager.DatabaseOperationListener listener) {
        LogHelper.write(TAG, "purgeExpiredStoredPaymentMethods()");

        // Purging runs only if the database file exists. Otherwise the listener, if there is one,
        // gets onError.
        if (mContext.getDatabasePath(SQLiteHelper.getDbName()).exists()) {
            new PurgeExpiredPaymentMethodsTask(mContext, listener).execute();
        } else {
            if (listener != null)
                listener.onError();
        }
    }

    /**
     * Purges expired stored transactions on the device
     */
    public void purgeExpiredTransactions(DatabaseOperationListener listener) {
        if (mContext.getDatabasePath(SQLiteHelper.getDbName()).exists()) {
            new PurgeExpiredTransactionsTask(mContext, listener).execute();
        } else {
            if (listener != null)
                listener.onError();
        }
    }

    /**
     * Saves a payment method to the store
     *
     * @param method
     *            The method to save
     * @param listener
     *            The database operation listener to receive completion
     *            notification
     */
    public void savePaymentMethod(CreditCard method, DatabaseOperationListener listener) {
        LogHelper.write(TAG, "savePaymentMethod()");

        // When saving is disabled this returns without calling the listener, so the caller gets
        // neither completion nor error.
        if (!mSaveEnabled)
            return;

        new SavePaymentMethodTask(mContext, listener).execute(method);
    }

    /**
     * Saves a transaction event
     *
     * @param event
     *            The event to save
     * @param listener
     *            The database operation listener to receive completion
     *            notification
     */
    public void saveTransaction(TransactionEvent event, DatabaseOperationListener listener) {

        // The same rule applies here: with saving disabled the listener is never called.
        if (!mSaveEnabled)
            return;

        new SaveTransactionTask(mContext, listener).execute(event);
    }

    Context getContext() {
        return mContext;
    }

    void setContext(Context applicationContext) {
        mContext = applicationContext;
    }
}

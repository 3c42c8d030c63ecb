/*
 * Gives subclasses one shared way to open and close the SQLCipher database. Each doInBackground
 * calls setupDatabaseConnection inside a try and tearDownDatabaseConnection in its finally, and
 * mDb and mDbHelper hold the connection in between.
 */
package com.norsalio.sdk.database;

import android.content.Context;
import android.os.AsyncTask;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Base class for database oriented AsyncTasks.
 *
 */
abstract class DatabaseTask<I, R> extends AsyncTask<I, Void, R> {

    protected Context mContext;
    protected SQLiteDatabase mDb;
    protected SQLiteHelper mDbHelper;

    protected DatabaseTask(Context context) {
        mContext = context;
    }

    protected void setupDatabaseConnection() {

        mDbHelper = new SQLiteHelper(mContext);
        mDb = mDbHelper.getWritableDatabase(mDbHelper.getEncryptionKey());

    }

    protected void tearDownDatabaseConnection() {

        // The null checks let teardown run even when setup threw before either field was assigned.
        if (mDb != null) {
            mDb.close();
        }

        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

}

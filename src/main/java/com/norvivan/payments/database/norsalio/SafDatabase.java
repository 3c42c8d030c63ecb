/*
 * Room database declaration exposing the transaction DAO and the purge DAO through abstract
 * getters.
 */
package com.norvivan.payments.database.norsalio;

import androidx.room.RoomDatabase;
import app.norsalio.SafPurgeDao;
import app.norsalio.SafTransactionDao;

public abstract class SafDatabase extends RoomDatabase {
    public abstract SafTransactionDao getSessionDao();
    public abstract SafPurgeDao getDataDao();
}

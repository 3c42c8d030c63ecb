package com.norvivan.payments.database.norsalio;

import m0.k0_2;
import app.norsalio.SafPurgeDao;
import app.norsalio.SafTransactionDao;

/**
 * Accessor names differ from their types: getSessionDao yields SafTransactionDao, and getDataDao
 * yields SafPurgeDao.
 */
public abstract class SafDatabase extends k0_2 {
    public abstract SafTransactionDao getSessionDao();
    public abstract SafPurgeDao getDataDao();
}

/*
 * Opens and manages the on-device SQLite store for two tables, saf_transaction and
 * saf_tokenized_card, through Room. createOpenHelper wraps a RoomOpenHelper delegate around the
 * configured SQLite helper factory. On first open the delegate creates the tables. On each later
 * open it checks the on-disk layout against the expected columns before use. On destructive
 * migration it drops both tables. Each delegate hook forwards to any registered mCallbacks, and
 * onOpen publishes the database to mDatabase before the invalidation tracker and DAOs are used.
 * The two DAO getters build their instances once, lazily, under the instance lock.
 */
package com.norvivan.payments.database.norsalio;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.norsalio.SafPurgeDao;
import app.norsalio.SafPurgeDaoImpl;
import app.norsalio.SafTransactionDao;
import app.norsalio.SafTransactionDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class SafDatabase_Impl extends SafDatabase {
  /**
   * Volatile so the unlocked read in getDataDao sees a fully constructed SafPurgeDaoImpl published
   * by another thread, not a partly initialised one.
   */
  private volatile SafPurgeDao _dataDao;

  /**
   * Same lazy, volatile publication rule as _dataDao, applied to getSessionDao.
   */
  private volatile SafTransactionDao _sessionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Delegate(1) gives the schema version. The first string after the delegate is the identity
    // hash that createAllTables writes into room_master_table, so RoomOpenHelper can compare the
    // stored value with the expected one on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // SAF_LOCAL_ID uses AUTOINCREMENT, so SQLite never reuses the id of a deleted row. Money
        // fields (AMOUNT, SALES_TAX, TIP, FEE) are TEXT, and every NOT NULL column here must match
        // a notNull=true entry in onValidateSchema or opening fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `saf_transaction` (`SAF_LOCAL_ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `GATEWAY_TRANSACTION_ID` INTEGER NOT NULL, `STATUS` INTEGER NOT NULL, `TRANSACTION_TIME` INTEGER, `TRANSACTION_TYPE` INTEGER NOT NULL, `TRANSACTION_STATE` INTEGER NOT NULL, `AMOUNT` TEXT, `SALES_TAX` TEXT, `TIP` TEXT, `FEE` TEXT, `CARD_HOLDER_NAME` TEXT, `CARD_NUMBER` TEXT, `CARD_TYPE` INTEGER NOT NULL, `EXPIRATION_DATE` TEXT, `CVV_CODE` TEXT, `ZIP_CODE` TEXT, `TRACK1` TEXT, `TRACK2` TEXT, `TRACK3` TEXT, `EMULATED_TRACK` TEXT, `KSN` TEXT, `ENCRYPTION_TYPE` INTEGER NOT NULL, `TERMINAL_TYPE` INTEGER NOT NULL, `RUN_OFFLINE` INTEGER NOT NULL, `CARD_HOLDER_EMAIL` TEXT, `AVSCODE` TEXT, `AUTHCODE` TEXT, `SIGNATURE_FILE_NAME` TEXT, `TENDERED` INTEGER NOT NULL, `RESPONSE_CODE` TEXT, `RESPONSE_MESSAGE` TEXT, `STATUS_MESSAGE` TEXT, `STORE_CARD` INTEGER NOT NULL, `INVOICE_NUMBER` TEXT, `TOKEN` TEXT, `CARDHOLDER_ID` TEXT)");
        // The key is CAPTURE_TIME, not ID, so two inserts with the same capture time collide on
        // the key. onValidateSchema records this column as primary-key position 1 with notNull
        // false, matching this DDL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `saf_tokenized_card` (`ID` TEXT, `CAPTURE_TIME` INTEGER, `CARD_HOLDER_NAME` TEXT, `CARD_NUMBER` TEXT, `CARD_TYPE` INTEGER NOT NULL, `EXPIRATION_DATE` TEXT, `ZIP_CODE` TEXT, `TRACK1` TEXT, `TRACK2` TEXT, `TRACK3` TEXT, `EMULATED_TRACK` TEXT, `KSN` TEXT, `ENCRYPTION_TYPE` INTEGER NOT NULL, `TERMINAL_TYPE` INTEGER NOT NULL, `CAPTURE_OFFLINE` INTEGER NOT NULL, `CREDIT_CARD_TAG` TEXT, `PAYER_ID` INTEGER NOT NULL, `PAYMENT_METHOD_ID` TEXT, PRIMARY KEY(`CAPTURE_TIME`))");
        // IF NOT EXISTS plus INSERT OR REPLACE on the fixed id keep exactly one hash row, even if
        // this runs against a file that already has the table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e43c26ed146dfe49a127cf3105f18bf9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Both tables are dropped before callbacks hear onDestructiveMigration, so a callback sees
        // the database without them and may rebuild or reseed.
        _db.execSQL("DROP TABLE IF EXISTS `saf_transaction`");
        _db.execSQL("DROP TABLE IF EXISTS `saf_tokenized_card`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Forwarded only after createAllTables has built the tables, so callbacks can seed rows.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised and before callbacks run,
        // because both reach the database through this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears any full-text sync triggers so migration steps can alter tables without those
        // triggers firing.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column is (name, type, notNull, primaryKeyPosition, default, createdFrom). For
        // example, SAF_LOCAL_ID is (INTEGER, true, 1) because it is the key, while
        // TRANSACTION_TIME is (INTEGER, false, 0) because its DDL lacks NOT NULL. The map capacity
        // of 36 equals the column count.
        final HashMap<String, TableInfo.Column> _columnsSafTransaction = new HashMap<String, TableInfo.Column>(36);
        _columnsSafTransaction.put("SAF_LOCAL_ID", new TableInfo.Column("SAF_LOCAL_ID", "INTEGER", true, 1, null, 1));
        _columnsSafTransaction.put("GATEWAY_TRANSACTION_ID", new TableInfo.Column("GATEWAY_TRANSACTION_ID", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("STATUS", new TableInfo.Column("STATUS", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("TRANSACTION_TIME", new TableInfo.Column("TRANSACTION_TIME", "INTEGER", false, 0, null, 1));
        _columnsSafTransaction.put("TRANSACTION_TYPE", new TableInfo.Column("TRANSACTION_TYPE", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("TRANSACTION_STATE", new TableInfo.Column("TRANSACTION_STATE", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("AMOUNT", new TableInfo.Column("AMOUNT", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("SALES_TAX", new TableInfo.Column("SALES_TAX", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("TIP", new TableInfo.Column("TIP", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("FEE", new TableInfo.Column("FEE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("CARD_HOLDER_NAME", new TableInfo.Column("CARD_HOLDER_NAME", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("CARD_NUMBER", new TableInfo.Column("CARD_NUMBER", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("CARD_TYPE", new TableInfo.Column("CARD_TYPE", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("EXPIRATION_DATE", new TableInfo.Column("EXPIRATION_DATE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("CVV_CODE", new TableInfo.Column("CVV_CODE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("ZIP_CODE", new TableInfo.Column("ZIP_CODE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("TRACK1", new TableInfo.Column("TRACK1", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("TRACK2", new TableInfo.Column("TRACK2", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("TRACK3", new TableInfo.Column("TRACK3", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("EMULATED_TRACK", new TableInfo.Column("EMULATED_TRACK", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("KSN", new TableInfo.Column("KSN", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("ENCRYPTION_TYPE", new TableInfo.Column("ENCRYPTION_TYPE", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("TERMINAL_TYPE", new TableInfo.Column("TERMINAL_TYPE", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("RUN_OFFLINE", new TableInfo.Column("RUN_OFFLINE", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("CARD_HOLDER_EMAIL", new TableInfo.Column("CARD_HOLDER_EMAIL", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("AVSCODE", new TableInfo.Column("AVSCODE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("AUTHCODE", new TableInfo.Column("AUTHCODE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("SIGNATURE_FILE_NAME", new TableInfo.Column("SIGNATURE_FILE_NAME", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("TENDERED", new TableInfo.Column("TENDERED", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("RESPONSE_CODE", new TableInfo.Column("RESPONSE_CODE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("RESPONSE_MESSAGE", new TableInfo.Column("RESPONSE_MESSAGE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("STATUS_MESSAGE", new TableInfo.Column("STATUS_MESSAGE", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("STORE_CARD", new TableInfo.Column("STORE_CARD", "INTEGER", true, 0, null, 1));
        _columnsSafTransaction.put("INVOICE_NUMBER", new TableInfo.Column("INVOICE_NUMBER", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("TOKEN", new TableInfo.Column("TOKEN", "TEXT", false, 0, null, 1));
        _columnsSafTransaction.put("CARDHOLDER_ID", new TableInfo.Column("CARDHOLDER_ID", "TEXT", false, 0, null, 1));
        // The table declares no foreign keys or indices, so empty sets are expected. An index
        // added to the DDL without being listed here would fail validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSafTransaction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSafTransaction = new HashSet<TableInfo.Index>(0);
        // The expected description is compared by value with what TableInfo.read finds in the
        // file. Any difference in a column's type, nullability or key position counts as a
        // mismatch.
        final TableInfo _infoSafTransaction = new TableInfo("saf_transaction", _columnsSafTransaction, _foreignKeysSafTransaction, _indicesSafTransaction);
        final TableInfo _existingSafTransaction = TableInfo.read(_db, "saf_transaction");
        if (! _infoSafTransaction.equals(_existingSafTransaction)) {
          // The first mismatching table ends validation, so saf_tokenized_card is not checked when
          // saf_transaction fails. The message prints both layouts side by side to show which
          // column differs.
          return new RoomOpenHelper.ValidationResult(false, "saf_transaction(com.norvivan.payments.library.db.entity.SafTransaction).\n"
                  + " Expected:\n" + _infoSafTransaction + "\n"
                  + " Found:\n" + _existingSafTransaction);
        }
        // 18 columns. CAPTURE_TIME is the single primary key column (position 1) and is recorded
        // as nullable, mirroring the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsSafTokenizedCard = new HashMap<String, TableInfo.Column>(18);
        _columnsSafTokenizedCard.put("ID", new TableInfo.Column("ID", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("CAPTURE_TIME", new TableInfo.Column("CAPTURE_TIME", "INTEGER", false, 1, null, 1));
        _columnsSafTokenizedCard.put("CARD_HOLDER_NAME", new TableInfo.Column("CARD_HOLDER_NAME", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("CARD_NUMBER", new TableInfo.Column("CARD_NUMBER", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("CARD_TYPE", new TableInfo.Column("CARD_TYPE", "INTEGER", true, 0, null, 1));
        _columnsSafTokenizedCard.put("EXPIRATION_DATE", new TableInfo.Column("EXPIRATION_DATE", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("ZIP_CODE", new TableInfo.Column("ZIP_CODE", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("TRACK1", new TableInfo.Column("TRACK1", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("TRACK2", new TableInfo.Column("TRACK2", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("TRACK3", new TableInfo.Column("TRACK3", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("EMULATED_TRACK", new TableInfo.Column("EMULATED_TRACK", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("KSN", new TableInfo.Column("KSN", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("ENCRYPTION_TYPE", new TableInfo.Column("ENCRYPTION_TYPE", "INTEGER", true, 0, null, 1));
        _columnsSafTokenizedCard.put("TERMINAL_TYPE", new TableInfo.Column("TERMINAL_TYPE", "INTEGER", true, 0, null, 1));
        _columnsSafTokenizedCard.put("CAPTURE_OFFLINE", new TableInfo.Column("CAPTURE_OFFLINE", "INTEGER", true, 0, null, 1));
        _columnsSafTokenizedCard.put("CREDIT_CARD_TAG", new TableInfo.Column("CREDIT_CARD_TAG", "TEXT", false, 0, null, 1));
        _columnsSafTokenizedCard.put("PAYER_ID", new TableInfo.Column("PAYER_ID", "INTEGER", true, 0, null, 1));
        _columnsSafTokenizedCard.put("PAYMENT_METHOD_ID", new TableInfo.Column("PAYMENT_METHOD_ID", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSafTokenizedCard = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSafTokenizedCard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSafTokenizedCard = new TableInfo("saf_tokenized_card", _columnsSafTokenizedCard, _foreignKeysSafTokenizedCard, _indicesSafTokenizedCard);
        final TableInfo _existingSafTokenizedCard = TableInfo.read(_db, "saf_tokenized_card");
        // Same value comparison as for saf_transaction. A mismatch here means the first table
        // already passed.
        if (! _infoSafTokenizedCard.equals(_existingSafTokenizedCard)) {
          return new RoomOpenHelper.ValidationResult(false, "saf_tokenized_card(com.norvivan.payments.library.db.entity.SafTokenizedCard).\n"
                  + " Expected:\n" + _infoSafTokenizedCard + "\n"
                  + " Found:\n" + _existingSafTokenizedCard);
        }
        // Reached only when both tables match their expected layouts exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e43c26ed146dfe49a127cf3105f18bf9", "d3731b6c5056181f2b0abfbc6e593045");
    // The wrapped Room callback is placed inside the platform helper configuration, so the
    // factory's helper drives create, open and migrate through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views, so both maps are empty and the tracker
    // watches only the two named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "saf_transaction","saf_tokenized_card");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming can take long, so the call is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction, so either both tables are emptied or, if one statement
      // throws, neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `saf_transaction`");
      _db.execSQL("DELETE FROM `saf_tokenized_card`");
      super.setTransactionSuccessful();
    } finally {
      // Cleanup runs even if a DELETE throws: the transaction is ended, and a full checkpoint
      // moves write-ahead log pages into the main file before any VACUUM.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. If the caller was already in an outer
      // transaction, endTransaction leaves it open and the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SafPurgeDao getDataDao() {
    // This is double-checked locking. The fast path skips the lock once the DAO exists, and the
    // second null check under the lock stops two threads that both saw null from building two
    // instances.
    if (_dataDao != null) {
      return _dataDao;
    } else {
      synchronized(this) {
        if(_dataDao == null) {
          _dataDao = new SafPurgeDaoImpl(this);
        }
        return _dataDao;
      }
    }
  }

  @Override
  public SafTransactionDao getSessionDao() {
    // Same double-checked pattern as getDataDao, guarding _sessionDao with the same instance lock.
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = new SafTransactionDaoImpl(this);
        }
        return _sessionDao;
      }
    }
  }
}

/*
 * Stores rows of the saf_transaction table through a Room database and reads them back as
 * SafTransaction objects. The constructor builds one insertion adapter and two shared delete
 * statements, all tied to the same database. insert writes all 36 columns inside a transaction,
 * delete removes one row by SAF_LOCAL_ID, and deleteExpired removes rows whose TRANSACTION_TIME
 * plus a horizon has reached a given now. findInRange returns the rows those same two arguments
 * keep, with only some fields filled, while findByIdsInRange returns every column for chosen ids
 * inside that window. Each of the five methods checks the calling thread before it touches the
 * database.
 */
package app.norsalio;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import app.converters.DateConverter;
import u6.DecimalConverter;
import app.entities.SafTransaction;

/**
 * Every query here compares TRANSACTION_TIME + horizon against now, so callers must pass horizon
 * and now in the same unit that DateConverter.toTimestamp writes into that column.
 */
public final class SafTransactionDaoImpl implements SafTransactionDao {
  /**
   * The database that every statement below is compiled against and whose transactions insert and
   * the deletes open and close.
   */
  private final RoomDatabase __db;

  /**
   * Turns a SafTransaction into one INSERT, using the column list from createQuery and the
   * bindings from bind.
   */
  private final EntityInsertionAdapter<SafTransaction> __insertionAdapterOfSafTransaction;

  /**
   * Shared, reusable DELETE keyed on the time window; deleteExpired acquires it, binds two values
   * and must release it after use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlder;

  /**
   * Shared, reusable DELETE keyed on SAF_LOCAL_ID; delete acquires and releases it around each
   * call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Only builds the adapter and statement objects; no SQL runs until one of the methods below is
   * called.
   */
  public SafTransactionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSafTransaction = new EntityInsertionAdapter<SafTransaction>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a key clash throw and undo this statement. nullif(?, 0) stores a zero
        // SAF_LOCAL_ID as NULL instead of 0, so an id of 0 on the entity does not itself become
        // the stored key.
        return "INSERT OR ABORT INTO `saf_transaction` (`SAF_LOCAL_ID`,`GATEWAY_TRANSACTION_ID`,`STATUS`,`TRANSACTION_TIME`,`TRANSACTION_TYPE`,`TRANSACTION_STATE`,`AMOUNT`,`SALES_TAX`,`TIP`,`FEE`,`CARD_HOLDER_NAME`,`CARD_NUMBER`,`CARD_TYPE`,`EXPIRATION_DATE`,`CVV_CODE`,`ZIP_CODE`,`TRACK1`,`TRACK2`,`TRACK3`,`EMULATED_TRACK`,`KSN`,`ENCRYPTION_TYPE`,`TERMINAL_TYPE`,`RUN_OFFLINE`,`CARD_HOLDER_EMAIL`,`AVSCODE`,`AUTHCODE`,`SIGNATURE_FILE_NAME`,`TENDERED`,`RESPONSE_CODE`,`RESPONSE_MESSAGE`,`STATUS_MESSAGE`,`STORE_CARD`,`INVOICE_NUMBER`,`TOKEN`,`CARDHOLDER_ID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SafTransaction value) {
        // Bind indexes are 1-based and follow the column list in createQuery exactly: index 1 is
        // SAF_LOCAL_ID, index 36 is CARDHOLDER_ID. Adding or moving a column means renumbering
        // every bind after it.
        stmt.bindLong(1, value.getSafLocalId());
        stmt.bindLong(2, value.getGatewayTransactionId());
        stmt.bindLong(3, value.getStatus());
        final Long _tmp;
        // The Date goes in as whatever number DateConverter.toTimestamp returns, or NULL. A NULL
        // time keeps the row out of both deleteExpired and findInRange, because NULL + horizon
        // compares as unknown.
        _tmp = DateConverter.toTimestamp(value.getTransactionTime());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        stmt.bindLong(5, value.getTransactionType());
        stmt.bindLong(6, value.getTransactionState());
        final String _tmp_1;
        // Money fields are written as text produced by DecimalConverter rather than as SQLite
        // numbers, so reads must go back through DecimalConverter.toDecimal.
        _tmp_1 = DecimalConverter.fromDecimal(value.getAmount());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = DecimalConverter.fromDecimal(value.getSalesTax());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = DecimalConverter.fromDecimal(value.getTip());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = DecimalConverter.fromDecimal(value.getFee());
        if (_tmp_4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_4);
        }
        // Nullable string columns get an explicit bindNull, because a reused statement could
        // otherwise still hold an earlier value at that index.
        if (value.getCardHolderName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCardHolderName());
        }
        if (value.getCardNumber() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCardNumber());
        }
        stmt.bindLong(13, value.getCardType());
        if (value.getExpirationDate() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getExpirationDate());
        }
        if (value.getCvvCode() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCvvCode());
        }
        if (value.getZipCode() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getZipCode());
        }
        if (value.getTrack1() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getTrack1());
        }
        if (value.getTrack2() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTrack2());
        }
        if (value.getTrack3() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getTrack3());
        }
        if (value.getEmulatedTrack() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getEmulatedTrack());
        }
        if (value.getKsn() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getKsn());
        }
        stmt.bindLong(22, value.getEncryptionType());
        stmt.bindLong(23, value.getTerminalType());
        final int _tmp_5;
        // Booleans are stored as 1 or 0. The readers treat any nonzero value as true.
        _tmp_5 = value.isRunOffline() ? 1 : 0;
        stmt.bindLong(24, _tmp_5);
        if (value.getCardHolderEmail() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getCardHolderEmail());
        }
        if (value.getAvsCode() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getAvsCode());
        }
        if (value.getAuthCode() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getAuthCode());
        }
        if (value.getSignatureFileName() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getSignatureFileName());
        }
        final int _tmp_6;
        _tmp_6 = value.isTendered() ? 1 : 0;
        stmt.bindLong(29, _tmp_6);
        if (value.getResponseCode() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getResponseCode());
        }
        if (value.getResponseMessage() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getResponseMessage());
        }
        if (value.getStatusMessage() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getStatusMessage());
        }
        final int _tmp_7;
        _tmp_7 = value.isStoreCard() ? 1 : 0;
        stmt.bindLong(33, _tmp_7);
        if (value.getInvoiceNumber() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getInvoiceNumber());
        }
        if (value.getToken() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getToken());
        }
        if (value.getCardholderId() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getCardholderId());
        }
      }
    };
    // The statement text is fixed, so one compiled copy can be shared by every deleteExpired call.
    this.__preparedStmtOfDeleteOlder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes when time + horizon <= now. For example, with horizon 86400000 and now
        // 1000000000, rows with a time up to 913600000 are removed and later ones are kept.
        final String _query = "DELETE FROM saf_transaction WHERE TRANSACTION_TIME + ? <= ?";
        return _query;
      }
    };
    // Used by delete(long). Acquire and release keep concurrent callers from binding the same
    // compiled statement at once.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM saf_transaction WHERE SAF_LOCAL_ID = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final SafTransaction row) {
    // Throws when called on the main thread, unless the database was built to allow main-thread
    // queries.
    __db.assertNotMainThread();
    // The transaction makes the insert all-or-nothing. If insertAndReturnId throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the row back.
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned to the new row, which is what a caller later passes to
      // delete or findByIdsInRange.
      long _result = __insertionAdapterOfSafTransaction.insertAndReturnId(row);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs even on failure, so the transaction opened above is always closed whether it commits
      // or rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotMainThread();
    // Values are bound before the transaction starts. An id that matches no row simply deletes
    // nothing, and no error is raised.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    // The delete runs in its own transaction, so it commits on its own unless a caller already
    // holds an outer one.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release must come after the statement has run, because it hands the compiled statement
      // back for the next caller.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public int deleteExpired(final long horizonMs, final long nowMs) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlder.acquire();
    int _argIndex = 1;
    // Placeholder 1 is the horizon added to TRANSACTION_TIME, and placeholder 2 is now. Swapping
    // them changes which rows count as expired.
    _stmt.bindLong(_argIndex, horizonMs);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, nowMs);
    __db.beginTransaction();
    try {
      // The count is read before the commit, but it is only returned once setTransactionSuccessful
      // has run without throwing.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Ends the transaction first and then returns the shared statement, the same order delete
      // uses.
      __db.endTransaction();
      __preparedStmtOfDeleteOlder.release(_stmt);
    }
  }

  @Override
  public List<SafTransaction> findInRange(final long horizonMs, final long nowMs) {
    // Uses > where deleteExpired uses <=, so with the same horizon and now every row with a
    // non-NULL time falls into exactly one of the two. Only 18 columns are selected, so fields
    // such as card number, tracks, token and messages are never set on the returned objects.
    final String _sql = "SELECT SAF_LOCAL_ID, TRANSACTION_TIME, AMOUNT, SALES_TAX, TIP, FEE, CARD_HOLDER_NAME, GATEWAY_TRANSACTION_ID, STATUS, TRANSACTION_TYPE, TRANSACTION_STATE, CARD_TYPE, ENCRYPTION_TYPE, TERMINAL_TYPE, RUN_OFFLINE, SIGNATURE_FILE_NAME, TENDERED, STORE_CARD FROM saf_transaction WHERE TRANSACTION_TIME + ? > ?";
    // Takes a pooled query object sized for two arguments. The release in the finally block gives
    // it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, horizonMs);
    _argIndex = 2;
    _statement.bindLong(_argIndex, nowMs);
    __db.assertNotMainThread();
    // Runs without an explicit transaction. false skips copying the cursor and null passes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the SELECT order does not matter. A name missing from
      // the result makes getColumnIndexOrThrow throw.
      final int _cursorIndexOfSafLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "SAF_LOCAL_ID");
      final int _cursorIndexOfTransactionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "TRANSACTION_TIME");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "AMOUNT");
      final int _cursorIndexOfSalesTax = CursorUtil.getColumnIndexOrThrow(_cursor, "SALES_TAX");
      final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "TIP");
      final int _cursorIndexOfFee = CursorUtil.getColumnIndexOrThrow(_cursor, "FEE");
      final int _cursorIndexOfCardHolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "CARD_HOLDER_NAME");
      final int _cursorIndexOfGatewayTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "GATEWAY_TRANSACTION_ID");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
      final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "TRANSACTION_TYPE");
      final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "TRANSACTION_STATE");
      final int _cursorIndexOfCardType = CursorUtil.getColumnIndexOrThrow(_cursor, "CARD_TYPE");
      final int _cursorIndexOfEncryptionType = CursorUtil.getColumnIndexOrThrow(_cursor, "ENCRYPTION_TYPE");
      final int _cursorIndexOfTerminalType = CursorUtil.getColumnIndexOrThrow(_cursor, "TERMINAL_TYPE");
      final int _cursorIndexOfRunOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "RUN_OFFLINE");
      final int _cursorIndexOfSignatureFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "SIGNATURE_FILE_NAME");
      final int _cursorIndexOfTendered = CursorUtil.getColumnIndexOrThrow(_cursor, "TENDERED");
      final int _cursorIndexOfStoreCard = CursorUtil.getColumnIndexOrThrow(_cursor, "STORE_CARD");
      // The list is sized from the cursor's row count. An empty window yields an empty list, never
      // null. With no ORDER BY, the row order is whatever SQLite returns.
      final List<SafTransaction> _result = new ArrayList<SafTransaction>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SafTransaction _item;
        // A fresh entity per row. Only the setters called below change it, so unselected fields
        // keep the no-argument constructor's values.
        _item = new SafTransaction();
        final long _tmpSafLocalId;
        _tmpSafLocalId = _cursor.getLong(_cursorIndexOfSafLocalId);
        _item.setSafLocalId(_tmpSafLocalId);
        final Long _tmpTransactionTime;
        // The null check keeps a missing time as null instead of the 0 that getLong would give,
        // and DateConverter.fromTimestamp then decides the Date.
        if (_cursor.isNull(_cursorIndexOfTransactionTime)) {
          _tmpTransactionTime = null;
        } else {
          _tmpTransactionTime = _cursor.getLong(_cursorIndexOfTransactionTime);
        }
        final Date _tmpTransactionTime_1;
        _tmpTransactionTime_1 = DateConverter.fromTimestamp(_tmpTransactionTime);
        _item.setTransactionTime(_tmpTransactionTime_1);
        final BigDecimal _tmpAmount;
        // Money comes back as the stored text and is parsed by DecimalConverter.toDecimal,
        // mirroring fromDecimal in bind.
        _tmpAmount = DecimalConverter.toDecimal(_cursor.getString(_cursorIndexOfAmount));
        _item.setAmount(_tmpAmount);
        final BigDecimal _tmpSalesTax;
        _tmpSalesTax = DecimalConverter.toDecimal(_cursor.getString(_cursorIndexOfSalesTax));
        _item.setSalesTax(_tmpSalesTax);
        final BigDecimal _tmpTip;
        _tmpTip = DecimalConverter.toDecimal(_cursor.getString(_cursorIndexOfTip));
        _item.setTip(_tmpTip);
        final BigDecimal _tmpFee;
        _tmpFee = DecimalConverter.toDecimal(_cursor.getString(_cursorIndexOfFee));
        _item.setFee(_tmpFee);
        final String _tmpCardHolderName;
        _tmpCardHolderName = _cursor.getString(_cursorIndexOfCardHolderName);
        _item.setCardHolderName(_tmpCardHolderName);
        final int _tmpGatewayTransactionId;
        // Read with getInt although bind writes it with bindLong. This matches the int setter, so
        // values must fit in an int to come back unchanged.
        _tmpGatewayTransactionId = _cursor.getInt(_cursorIndexOfGatewayTransactionId);
        _item.setGatewayTransactionId(_tmpGatewayTransactionId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpTransactionType;
        _tmpTransactionType = _cursor.getInt(_cursorIndexOfTransactionType);
        _item.setTransactionType(_tmpTransactionType);
        final int _tmpTransactionState;
        _tmpTransactionState = _cursor.getInt(_cursorIndexOfTransactionState);
        _item.setTransactionState(_tmpTransactionState);
        final int _tmpCardType;
        _tmpCardType = _cursor.getInt(_cursorIndexOfCardType);
        _item.setCardType(_tmpCardType);
        final int _tmpEncryptionType;
        _tmpEncryptionType = _cursor.getInt(_cursorIndexOfEncryptionType);
        _item.setEncryptionType(_tmpEncryptionType);
        final int _tmpTerminalType;
        _tmpTerminalType = _cursor.getInt(_cursorIndexOfTerminalType);
        _item.setTerminalType(_tmpTerminalType);
        final boolean _tmpRunOffline;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRunOffline);
        // Any nonzero stored value reads as true, so the 1 written by bind round-trips to true and
        // 0 to false.
        _tmpRunOffline = _tmp != 0;
        _item.setRunOffline(_tmpRunOffline);
        final String _tmpSignatureFileName;
        _tmpSignatureFileName = _cursor.getString(_cursorIndexOfSignatureFileName);
        _item.setSignatureFileName(_tmpSignatureFileName);
        final boolean _tmpTendered;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTendered);
        _tmpTendered = _tmp_1 != 0;
        _item.setTendered(_tmpTendered);
        final boolean _tmpStoreCard;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfStoreCard);
        _tmpStoreCard = _tmp_2 != 0;
        _item.setStoreCard(_tmpStoreCard);
        _result.add(_item);
      }
      // The finally block below still runs after this return, closing the cursor before the caller
      // sees the list.
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, so the query is not handed out
      // again while still being read.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SafTransaction> findByIdsInRange(final List<Long> ids, final long horizonMs,
      final long nowMs) {
    // The SQL is built per call because the IN list needs one placeholder for each id.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM saf_transaction WHERE SAF_LOCAL_ID IN (");
    final int _inputSize = ids.size();
    // For three ids this yields "SAF_LOCAL_ID IN (?,?,?) AND TRANSACTION_TIME + ? > ?". ids must
    // not be null, since ids.size() is called above.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND TRANSACTION_TIME + ");
    _stringBuilder.append("?");
    _stringBuilder.append(" > ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One slot per id plus one for horizon and one for now. For three ids that is 1 + 3 + 1 = 5
    // arguments.
    final int _argCount = 1 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids fill placeholders 1 through ids.size() in list order. A duplicate id does not duplicate
    // a row, because IN matches each row at most once.
    for (Long _item : ids) {
      // A null element is bound as NULL. Since NULL equals nothing in SQL, it matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The window values come right after the ids. With three ids, horizon goes to index 4 and now
    // to index 5, the last of the five slots.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, horizonMs);
    _argIndex = 1 + _inputSize + 1;
    _statement.bindLong(_argIndex, nowMs);
    __db.assertNotMainThread();
    // Same query path as findInRange. No transaction is opened, and the rows are read through a
    // cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // SELECT * returns every column, so all 36 are looked up by name, and every field of the
      // entity is filled, unlike in findInRange.
      final int _cursorIndexOfSafLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "SAF_LOCAL_ID");
      final int _cursorIndexOfGatewayTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "GATEWAY_TRANSACTION_ID");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
      final int _cursorIndexOfTransactionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "TRANSACTION_TIME");
      final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "TRANSACTION_TYPE");
      final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "TRANSACTION_STATE");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "AMOUNT");
      final int _cursorIndexOfSalesTax = CursorUtil.getColumnIndexOrThrow(_cursor, "SALES_TAX");
      final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "TIP");
      final int _cursorIndexOfFee = CursorUtil.getColumnIndexOrThrow(_cursor, "FEE");
      final int _cursorIndexOfCardHolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "CARD_HOLDER_NAME");
      final int _cursorIndexOfCardNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "CARD_NUMBER");
      final int _cursorIndexOfCardType = CursorUtil.getColumnIndexOrThrow(_cursor, "CARD_TYPE");
      final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRATION_DATE");
      final int _cursorIndexOfCvvCode = CursorUtil.getColumnIndexOrThrow(_cursor, "CVV_CODE");
      final int _cursorIndexOfZipCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ZIP_CODE");
      final int _cursorIndexOfTrack1 = CursorUtil.getColumnIndexOrThrow(_cursor, "TRACK1");
      final int _cursorIndexOfTrack2 = CursorUtil.getColumnIndexOrThrow(_cursor, "TRACK2");
      final int _cursorIndexOfTrack3 = CursorUtil.getColumnIndexOrThrow(_cursor, "TRACK3");
      final int _cursorIndexOfEmulatedTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "EMULATED_TRACK");
      final int _cursorIndexOfKsn = CursorUtil.getColumnIndexOrThrow(_cursor, "KSN");
      final int _cursorIndexOfEncryptionType = CursorUtil.getColumnIndexOrThrow(_cursor, "ENCRYPTION_TYPE");
      final int _cursorIndexOfTerminalType = CursorUtil.getColumnIndexOrThrow(_cursor, "TERMINAL_TYPE");
      final int _cursorIndexOfRunOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "RUN_OFFLINE");
      final int _cursorIndexOfCardHolderEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "CARD_HOLDER_EMAIL");
      final int _cursorIndexOfAvscode = CursorUtil.getColumnIndexOrThrow(_cursor, "AVSCODE");
      final int _cursorIndexOfAuthcode = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTHCODE");
      final int _cursorIndexOfSignatureFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "SIGNATURE_FILE_NAME");
      final int _cursorIndexOfTendered = CursorUtil.getColumnIndexOrThrow(_cursor, "TENDERED");
      final int _cursorIndexOfResponseCode = CursorUtil.getColumnIndexOrThrow(_cursor, "RESPONSE_CODE");
      final int _cursorIndexOfResponseMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "RESPONSE_MESSAGE");
      final int _cursorIndexOfStatusMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS_MESSAGE");
      final int _cursorIndexOfStoreCard = CursorUtil.getColumnIndexOrThrow(_cursor, "STORE_CARD");
      final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "INVOICE_NUMBER");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "TOKEN");
      final int _cursorIndexOfCardholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "CARDHOLDER_ID");
      // Rows come back only when their id is listed and they lie inside the window. An id outside
      // the window is silently left out rather than reported.
      final List<SafTransaction> _result = new ArrayList<SafTransaction>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SafTransaction _item_1;
        _item_1 = new SafTransaction();
        final long _tmpSafLocalId;
        _tmpSafLocalId = _cursor.getLong(_cursorIndexOfSafLocalId);
        _item_1.setSafLocalId(_tmpSafLocalId);
        final int _tmpGatewayTransactionId;
        _tmpGatewayTransactionId = _cursor.getInt(_cursorIndexOfGatewayTransactionId);
        _item_1.setGatewayTransactionId(_tmpGatewayTransactionId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.setStatus(_tmpStatus);
        final Long _tmpTransactionTime;
        // As in findInRange, a NULL time is kept as null rather than 0. Such rows cannot reach
        // this point anyway, because the WHERE clause drops them.
        if (_cursor.isNull(_cursorIndexOfTransactionTime)) {
          _tmpTransactionTime = null;
        } else {
          _tmpTransactionTime = _cursor.getLong(_cursorIndexOfTransactionTime);
        }
        final Date _tmpTransactionTime_1;
        _tmpTransactionTime_1 = DateConverter.fromTimestamp(_tmpTransactionTime);
        _item_1.setTransactionTime(_tmpTransactionTime_1);
        final int _tmpTransactionType;
        _tmpTransactionType = _cursor.getInt(_cursorIndexOfTransactionType);
        _item_1.setTransactionType(_tmpTransactionType);
        final int _tmpTransactionState;
        _tmpTransactionState = _cursor.getInt(_cursorIndexOfTransactionState);
        _item_1.setTransactionState(_tmpTransactionState);
        final BigDecimal _tmpAmount;
        // The four money columns go through the same text-to-BigDecimal path used when they were
        // written.
        _tmpAmount = DecimalConverter.toDecimal(_cursor.getString(_cursorIndexOfAmount));
        _item_1.setAmount(_tmpAmount);
        final BigDecimal _tmpSalesTax;
        _tmpSalesTax = DecimalConverter.toDecimal(_cursor.getString(_cursorIndexOfSalesTax));
        _item_1.setSalesTax(_tmpSalesTax);
        final BigDecimal _tmpTip;
        _tmpTip = DecimalConverter.toDecimal(_cursor.getString(_cursorIndexOfTip));
        _item_1.setTip(_tmpTip);
        final BigDecimal _tmpFee;
        _tmpFee = DecimalConverter.toDecimal(_cursor.getString(_cursorIndexOfFee));
        _item_1.setFee(_tmpFee);
        final String _tmpCardHolderName;
        _tmpCardHolderName = _cursor.getString(_cursorIndexOfCardHolderName);
        _item_1.setCardHolderName(_tmpCardHolderName);
        final String _tmpCardNumber;
        _tmpCardNumber = _cursor.getString(_cursorIndexOfCardNumber);
        _item_1.setCardNumber(_tmpCardNumber);
        final int _tmpCardType;
        _tmpCardType = _cursor.getInt(_cursorIndexOfCardType);
        _item_1.setCardType(_tmpCardType);
        final String _tmpExpirationDate;
        _tmpExpirationDate = _cursor.getString(_cursorIndexOfExpirationDate);
        _item_1.setExpirationDate(_tmpExpirationDate);
        final String _tmpCvvCode;
        _tmpCvvCode = _cursor.getString(_cursorIndexOfCvvCode);
        _item_1.setCvvCode(_tmpCvvCode);
        final String _tmpZipCode;
        _tmpZipCode = _cursor.getString(_cursorIndexOfZipCode);
        _item_1.setZipCode(_tmpZipCode);
        final String _tmpTrack1;
        _tmpTrack1 = _cursor.getString(_cursorIndexOfTrack1);
        _item_1.setTrack1(_tmpTrack1);
        final String _tmpTrack2;
        _tmpTrack2 = _cursor.getString(_cursorIndexOfTrack2);
        _item_1.setTrack2(_tmpTrack2);
        final String _tmpTrack3;
        _tmpTrack3 = _cursor.getString(_cursorIndexOfTrack3);
        _item_1.setTrack3(_tmpTrack3);
        final String _tmpEmulatedTrack;
        _tmpEmulatedTrack = _cursor.getString(_cursorIndexOfEmulatedTrack);
        _item_1.setEmulatedTrack(_tmpEmulatedTrack);
        final String _tmpKsn;
        _tmpKsn = _cursor.getString(_cursorIndexOfKsn);
        _item_1.setKsn(_tmpKsn);
        final int _tmpEncryptionType;
        _tmpEncryptionType = _cursor.getInt(_cursorIndexOfEncryptionType);
        _item_1.setEncryptionType(_tmpEncryptionType);
        final int _tmpTerminalType;
        _tmpTerminalType = _cursor.getInt(_cursorIndexOfTerminalType);
        _item_1.setTerminalType(_tmpTerminalType);
        final boolean _tmpRunOffline;
        final int _tmp;
        // Boolean columns are decoded the same way as in findInRange, with any nonzero value
        // reading as true.
        _tmp = _cursor.getInt(_cursorIndexOfRunOffline);
        _tmpRunOffline = _tmp != 0;
        _item_1.setRunOffline(_tmpRunOffline);
        final String _tmpCardHolderEmail;
        _tmpCardHolderEmail = _cursor.getString(_cursorIndexOfCardHolderEmail);
        _item_1.setCardHolderEmail(_tmpCardHolderEmail);
        final String _tmpAvscode;
        _tmpAvscode = _cursor.getString(_cursorIndexOfAvscode);
        _item_1.setAvsCode(_tmpAvscode);
        final String _tmpAuthcode;
        _tmpAuthcode = _cursor.getString(_cursorIndexOfAuthcode);
        _item_1.setAuthCode(_tmpAuthcode);
        final String _tmpSignatureFileName;
        _tmpSignatureFileName = _cursor.getString(_cursorIndexOfSignatureFileName);
        _item_1.setSignatureFileName(_tmpSignatureFileName);
        final boolean _tmpTendered;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTendered);
        _tmpTendered = _tmp_1 != 0;
        _item_1.setTendered(_tmpTendered);
        final String _tmpResponseCode;
        _tmpResponseCode = _cursor.getString(_cursorIndexOfResponseCode);
        _item_1.setResponseCode(_tmpResponseCode);
        final String _tmpResponseMessage;
        _tmpResponseMessage = _cursor.getString(_cursorIndexOfResponseMessage);
        _item_1.setResponseMessage(_tmpResponseMessage);
        final String _tmpStatusMessage;
        _tmpStatusMessage = _cursor.getString(_cursorIndexOfStatusMessage);
        _item_1.setStatusMessage(_tmpStatusMessage);
        final boolean _tmpStoreCard;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfStoreCard);
        _tmpStoreCard = _tmp_2 != 0;
        _item_1.setStoreCard(_tmpStoreCard);
        final String _tmpInvoiceNumber;
        _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
        _item_1.setInvoiceNumber(_tmpInvoiceNumber);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _item_1.setToken(_tmpToken);
        final String _tmpCardholderId;
        _tmpCardholderId = _cursor.getString(_cursorIndexOfCardholderId);
        _item_1.setCardholderId(_tmpCardholderId);
        _result.add(_item_1);
      }
      // Returned after all rows are copied. The cursor and query are closed and released by the
      // finally block, even if a lookup or converter throws.
      return _result;
    } finally {
      // Closing before release matters here too: the released RoomSQLiteQuery goes back to a
      // shared pool and may be rebound by another call.
      _cursor.close();
      _statement.release();
    }
  }
}

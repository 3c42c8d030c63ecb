/*
 * Implements SafPurgeDao over the saf_tokenized_card table using Room's support classes. The
 * constructor prepares two reusable statements on one RoomDatabase: an insert adapter that binds a
 * SafTokenizedCard's fields to eighteen columns, and a delete statement that deleteExpired binds
 * and runs inside a transaction. Each use of the shared delete statement acquires it and must
 * release it afterwards.
 */
package app.norsalio;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.converters.DateConverter;

import app.entities.SafTokenizedCard;

public final class SafPurgeDaoImpl implements SafPurgeDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<SafTokenizedCard> insertAdapter;

    private final SharedSQLiteStatement deleteStatement;

    public SafPurgeDaoImpl(final RoomDatabase database) {
        this.database = database;
        insertAdapter = new EntityInsertionAdapter<SafTokenizedCard>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict fail this statement with an error instead
                // of replacing the row. The column order fixes placeholder indexes 1 to 18 used in
                // bind.
                return "INSERT OR ABORT INTO `saf_tokenized_card` (`ID`,`CAPTURE_TIME`,`CARD_HOLDER_NAME`,`CARD_NUMBER`,`CARD_TYPE`,`EXPIRATION_DATE`,`ZIP_CODE`,`TRACK1`,`TRACK2`,`TRACK3`,`EMULATED_TRACK`,`KSN`,`ENCRYPTION_TYPE`,`TERMINAL_TYPE`,`CAPTURE_OFFLINE`,`CREDIT_CARD_TAG`,`PAYER_ID`,`PAYMENT_METHOD_ID`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                             final SafTokenizedCard value) {
                // bindString does not accept null, so each nullable string binds NULL explicitly
                // instead.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getId());
                }
                // Capture time is stored as the Long that DateConverter returns, and binds NULL
                // when that is null.
                final Long _tmp = DateConverter.toTimestamp(value.getCaptureTime());
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, _tmp);
                }
                if (value.getCardHolderName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getCardHolderName());
                }
                if (value.getCardNumber() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getCardNumber());
                }
                // Primitive fields such as card type bind directly and are never NULL.
                statement.bindLong(5, value.getCardType());
                if (value.getExpirationDate() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getExpirationDate());
                }
                if (value.getZipCode() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getZipCode());
                }
                if (value.getTrack1() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getTrack1());
                }
                if (value.getTrack2() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getTrack2());
                }
                if (value.getTrack3() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getTrack3());
                }
                if (value.getEmulatedTrack() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getEmulatedTrack());
                }
                if (value.getKsn() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getKsn());
                }
                statement.bindLong(13, value.getEncryptionType());
                statement.bindLong(14, value.getTerminalType());
                // The boolean is stored as 1 or 0.
                final int _tmp_1 = value.isCaptureOffline() ? 1 : 0;
                statement.bindLong(15, _tmp_1);
                if (value.getCreditCardTag() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.getCreditCardTag());
                }
                statement.bindLong(17, value.getPayerId());
                if (value.getPaymentMethodId() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, value.getPaymentMethodId());
                }
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // A row is removed once CAPTURE_TIME + retention <= now. A row captured at
                // 1,000,000 with retention 600,000 is deleted from now = 1,600,000 onward, the
                // equal case included. A NULL CAPTURE_TIME makes the sum NULL, so such rows never
                // match.
                final String _query = "DELETE FROM saf_tokenized_card WHERE CAPTURE_TIME + ? <= ?";
                return _query;
            }
        };
    }

    @Override
    public int deleteExpired(long retentionMillis,
                             long currentTimeMillis) {
        // Room's guard against running this blocking call while a suspending transaction is
        // active.
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        // Index order follows the placeholders: 1 is the retention added to CAPTURE_TIME, and 2 is
        // the current time.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, retentionMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, currentTimeMillis);
        this.database.beginTransaction();
        try {
            // Returns the number of rows the DELETE removed, 0 when none had expired.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            // Without setTransactionSuccessful, as when the delete throws, endTransaction rolls
            // the delete back. The statement is then released so it can be acquired again.
            this.database.endTransaction();
            deleteStatement.release(_stmt);
        }
    }
}

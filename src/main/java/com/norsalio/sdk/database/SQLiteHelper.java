/*
 * Opens and creates the per-user SQLCipher database that holds the TransactionEvents and CrediCard
 * tables. It also publishes the column-name arrays that the save and purge tasks index into. The
 * file name embeds the user id from DatabaseManager, so each user id maps to its own database
 * file. onCreate builds both tables for a new file, and onUpgrade only adds CrediCard when moving
 * from version 27 or below to a later version.
 */
package com.norsalio.sdk.database;

import android.content.Context;

import com.norsalio.sdk.transaction.DatabaseManager;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * goals of this class are:
 * 1./ Create the database
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    public SQLiteHelper(Context context) {

        // This version decides whether SQLiteOpenHelper calls onCreate or onUpgrade, so any schema
        // change needs a matching step in onUpgrade for files already on disk.
        super(context, getDbName(), null, 29);

    }

    public static String getDbName() {
        // For user id 7 this yields TransactionHistory7.db. The id is read each time a helper is
        // built.
        return "TransactionHistory" + DatabaseManager.getInstance().getUserId() + ".db";
    }

    public String getEncryptionKey() {
        return "";
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // TransactionID is the primary key, and SaveTransactionTask looks rows up by it before
        // deciding whether to insert.
        database.execSQL("CREATE TABLE TransactionEvents (TransactionTime timestamp, CardNumber text ,ExpirationDate text, Tip int, SalesTax int, Amount int,CardHolderName text,CardHolderEmail text,InvoiceNumber text, AVSCode text, AuthCode text, CardType int, Status int, NorsaLioStatus int, TransactionType int, CVVCode text, Zip text, Track1 text, Track2 text, Track3 text, TransactionID text, Signature text, TransactionState int, KSN text, TenderedCash int, RunOffline int, WasViewed int, ReturnedAmount, int, EncryptionType text, ResponseCode text, ResponseMessage text, StatusMessage text, EmulatedTrack text, NorsalioReaderType int, ShouldStoreCard int, Fee int, PayerId int, PaymentMethodId text, PRIMARY KEY (TransactionID))");
        database.execSQL("CREATE TABLE CrediCard (CaptureTime timestamp, CardHolderName text,CardNumber text ,CardType int, ExpirationDate text, Zip text, Track1 text, Track2 text, Track3 text, EmulatedTrack text, KSN text, EncryptionType text, NorsalioReaderType int, CrediCardTag text, CaptureOffline int, PayerId int, PaymentMethodId text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersions, int newVersions) {

        // A database at version 27 or earlier gains CrediCard on upgrade. The version test keeps
        // this step from running again for upgrades that start above 27, where the table already
        // exists.
        if(oldVersions <= 27 && newVersions > 27) {
            database.execSQL("CREATE TABLE CrediCard (CaptureTime timestamp, CardHolderName text,CardNumber text ,CardType int, ExpirationDate text, Zip text, Track1 text, Track2 text, Track3 text, EmulatedTrack text, KSN text, EncryptionType text, NorsalioReaderType int, CrediCardTag text, CaptureOffline int, PayerId int, PaymentMethodId text)");
        }
    }

    /**
     * The order here is not the table's column order: CardHolderEmail comes before CardHolderName,
     * and rowid sits at 17. Callers address columns by index into this array, so inserting or
     * reordering entries shifts every index used in the tasks.
     */
    public static final String[] TRANSACTION_EVENTS_TABLE_COLUMN_NAMES = {
            "TransactionTime",
            "CardNumber",
            "ExpirationDate",
            "Tip",
            "SalesTax",
            "Amount",
            "CardHolderEmail",
            "CardHolderName",
            "InvoiceNumber",
            "AVSCode",
            "AuthCode",
            "CardType",
            "Status",
            "NorsaLioStatus",
            "TransactionType",
            "CVVCode",
            "Zip",
            "rowid",
            "Track1",
            "Track2",
            "Track3",
            "TransactionID",
            "Signature",
            "TransactionState",
            "TenderedCash",
            "RunOffline",
            "WasViewed",
            "ReturnedAmount",
            "EncryptionType",
            "ResponseCode",
            "ResponseMessage",
            "StatusMessage",
            "EmulatedTrack",
            "NorsalioReaderType",
            "ShouldStoreCard",
            "KSN",
            "Fee",
            "PaymentMethodId",
            "PayerId"
    };

    /**
     * Holds the same names as TRANSACTION_EVENTS_TABLE_COLUMN_NAMES minus CVVCode, Track3 and
     * EmulatedTrack, in a different order, so its indices don't line up with the full array.
     */
    public static final String[] TRANSACTION_NON_SENSITIVE_DATA_SPAN = {
            "TransactionTime",
            "CardNumber",
            "ExpirationDate",
            "Tip",
            "SalesTax",
            "Amount",
            "CardHolderEmail",
            "CardHolderName",
            "InvoiceNumber",
            "AVSCode",
            "AuthCode",
            "CardType",
            "Status",
            "NorsaLioStatus",
            "TransactionType",
            "Zip",
            "rowid",
            "TransactionID",
            "Signature",
            "TransactionState",
            "TenderedCash",
            "RunOffline",
            "WasViewed",
            "ReturnedAmount",
            "EncryptionType",
            "ResponseCode",
            "ResponseMessage",
            "StatusMessage",
            "NorsalioReaderType",
            "ShouldStoreCard",
            "Fee",
            "PayerId",
            "PaymentMethodId",
            "Track1",
            "Track2",
            "KSN"
    };

    /**
     * Index 0 is SQLite's implicit rowid, so CaptureTime is 1. The payment method tasks use these
     * positions directly.
     */
    public static final String[] CREDIT_CARDS_TABLE_COLUMN_NAMES = {
        "rowid",
        "CaptureTime",
        "CardHolderName",
        "CardNumber",
        "CardType",
        "Zip",
        "ExpirationDate",
        "Track1",
        "Track2",
        "Track3",
        "EmulatedTrack",
        "KSN",
        "EncryptionType",
        "NorsalioReaderType",
        "CrediCardTag",
        "CaptureOffline",
        "PayerId",
        "PaymentMethodId"
    };
}

/*
 * Stand-in for SQLCipher's SQLiteException: the platform SQLite's errors are handed on under this
 * type, which is the one the app's database tasks catch.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}

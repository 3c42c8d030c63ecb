/*
 * Part of the SQLCipher stand-in: wraps a platform SQLite cursor as a net.sqlcipher.Cursor.
 */
package net.sqlcipher.database;

import android.database.CursorWrapper;

class PlatformCursor extends CursorWrapper implements net.sqlcipher.Cursor {

    PlatformCursor(android.database.Cursor cursor) {
        super(cursor);
    }
}

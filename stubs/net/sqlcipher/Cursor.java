/*
 * Stand-in for SQLCipher's cursor type (net.zetetic:android-database-sqlcipher). The served
 * library's native part cannot load on the JVM, so the app's database runs on the platform
 * SQLite here and this is the platform cursor under SQLCipher's name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}

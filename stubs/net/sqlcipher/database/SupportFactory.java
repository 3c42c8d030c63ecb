/*
 * Stand-in for SQLCipher's Room open-helper factory (net.zetetic:android-database-sqlcipher),
 * whose native library cannot load on the JVM: it hands Room the framework (platform SQLite)
 * open-helper factory. The passphrase cannot be applied by the platform SQLite and is not used.
 */
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {

    private final SupportSQLiteOpenHelper.Factory framework = new FrameworkSQLiteOpenHelperFactory();

    public SupportFactory(byte[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return framework.create(configuration);
    }
}

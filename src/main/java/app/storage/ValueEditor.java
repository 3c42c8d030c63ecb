/*
 * Keyed writes of boolean, long, int or any Object value; each returns the editor for chaining and
 * may throw IOException.
 */
package app.storage;

import java.io.IOException;

public interface ValueEditor {

    ValueEditor putBoolean(String key, boolean value) throws IOException;

    ValueEditor putLong(String key, long value) throws IOException;

    ValueEditor putInt(String key, int value) throws IOException;

    ValueEditor putValue(String key, Object value) throws IOException;
}

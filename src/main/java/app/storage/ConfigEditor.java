/*
 * Chained, keyless writes of one string or flag; each can throw IOException.
 */
package app.storage;

import java.io.IOException;

public interface ConfigEditor {

    ConfigEditor putString(String value) throws IOException;

    ConfigEditor putFlag(boolean value) throws IOException;
}

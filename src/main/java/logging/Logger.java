package logging;

import android.util.Log;

/**
 * TransactionManager's log, with String.format-style arguments.
 */
public final class Logger {
    private static final String TAG = "TransactionManager";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /**
     * Messages without arguments are logged as given, so a stray % in them does no harm.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}

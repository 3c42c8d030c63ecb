// Stand-in for the payment SDK's logging facade (an outside library that is not served): it keeps the tree the
// app hands it and the two switches, which it would log through.
package g7;

import timber.log.Timber;

public final class c_2 {
    private static Timber.Tree tree;
    private static boolean debugLogging;
    private static boolean fileLogging;

    private c_2() {
    }

    /** Sets the tree that receives the SDK's log lines. */
    public static void a(Timber.Tree logTree) {
        tree = logTree;
    }

    /** Switches the SDK's debug logging. */
    public static void d(boolean enabled) {
        debugLogging = enabled;
    }

    /** Switches the SDK's file logging. */
    public static void e(boolean enabled) {
        fileLogging = enabled;
    }
}

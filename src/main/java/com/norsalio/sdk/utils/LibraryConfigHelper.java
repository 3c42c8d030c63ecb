package com.norsalio.sdk.utils;

/**
 * Statically stored configuration properties for the library.
 */
public final class LibraryConfigHelper {
    /**
     * Shared across the process; false until setDebugMode is called.
     */
    private static boolean sDebug;

    public static boolean isDebug() {
        return sDebug;
    }

    /**
     * Set debug mode
     * @param sDebug true to enable debug mode
     */
    public static void setDebugMode(boolean sDebug) {
        LibraryConfigHelper.sDebug = sDebug;
    }
}

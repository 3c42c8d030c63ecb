/*
 * Clears and inspects the app's preference files, each opened in private mode from the application
 * instance. The Settings, General and SettingsMap files are accessed through
 * ObscuredSharedPreferences wrappers that are built fresh on each call, while encryption_settings
 * is accessed directly. clearAll empties General, SettingsMap and encryption_settings but leaves
 * Settings alone; only clearSettings empties that file.
 */
package app.payment.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.utils.ObscuredSharedPreferences;

public class SettingsStore {

    public static void clearSettings() {
        ObscuredSharedPreferences pre = new ObscuredSharedPreferences(
                TSYSApplication.getInstance(),
                TSYSApplication.getInstance().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        );
        // apply writes asynchronously, so the clear takes effect in memory at once but may reach
        // the file later.
        pre.edit().clear().apply();
    }

    public static void clearAll() {
        generalPrefs().edit().clear().apply();
        settingsMapPrefs().edit().clear().apply();
        encryptionPrefs().edit().clear().apply();
    }

    private static SharedPreferences encryptionPrefs() {
        return TSYSApplication.getInstance().getSharedPreferences(
                "encryption_settings", Context.MODE_PRIVATE);
    }

    static ObscuredSharedPreferences generalPrefs() {
        return new ObscuredSharedPreferences(TSYSApplication.getInstance(),
                TSYSApplication.getInstance().getSharedPreferences("General", Context.MODE_PRIVATE));
    }

    static ObscuredSharedPreferences settingsMapPrefs() {
        return new ObscuredSharedPreferences(TSYSApplication.getInstance(),
                TSYSApplication.getInstance().getSharedPreferences("SettingsMap", Context.MODE_PRIVATE));
    }

    /**
     * The key is looked up in the raw file, without the obscuring wrapper.
     */
    private static boolean hasEncryptionKey() {
        return TSYSApplication.getInstance().getSharedPreferences(
                "encryption_settings", Context.MODE_PRIVATE
        ).contains("encrypted_key");
    }

    public static boolean isSettingsEmpty() {
        ObscuredSharedPreferences pre = new ObscuredSharedPreferences(
                TSYSApplication.getInstance(),
                TSYSApplication.getInstance().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        );
        return pre.getSize() == 0;
    }

    public static boolean isEncryptionKeyMissing() {
        return !hasEncryptionKey();
    }
}

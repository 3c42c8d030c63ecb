package utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Device facts read from the platform.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** The device's stable identifier (ANDROID_ID), or null when the platform has none. */
    public static String getDeviceValue(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

/*
 * Supplies a device value from DeviceUtils, fetching it at most once per instance and caching it.
 */
package app.device;

import android.content.Context;

import utils.DeviceUtils;

public class DeviceValueProvider implements ValueProvider {
    private boolean loaded = false;
    private final Context context;
    private String cachedValue;

    public DeviceValueProvider (Context context) {
        this.context = context;
    }

    @Override
    public String getValue () {
        // The loaded flag, not a null check, marks the fetch as done, so a null result is cached
        // and never retried.
        if (!loaded) {
            cachedValue = DeviceUtils.getDeviceValue(context);
            loaded = true;
        }

        return cachedValue != null ? cachedValue : null;
    }
}

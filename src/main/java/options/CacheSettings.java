package options;

import java.util.concurrent.TimeUnit;

/**
 * Whether payments may be stored offline, and how long stored ones are kept.
 */
public class CacheSettings {
    private final boolean enabled;
    private final long purgePeriod;
    private final TimeUnit purgeUnit;

    public CacheSettings(boolean enabled, long purgePeriod, TimeUnit purgeUnit) {
        this.enabled = enabled;
        this.purgePeriod = purgePeriod;
        this.purgeUnit = purgeUnit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getPurgePeriod() {
        return purgePeriod;
    }

    public TimeUnit getPurgeUnit() {
        return purgeUnit;
    }
}

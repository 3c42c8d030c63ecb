// Stand-in for the analytics library's entry point (its tracker classes are not served): one instance per
// process, handing out one tracker per tracking id.
package v1;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private static b_2 instance;
    private final Map<String, g_2> trackers = new HashMap<>();

    /** The process-wide analytics instance. */
    public static synchronized b_2 i(Context context) {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** The tracker for a tracking id. */
    public synchronized g_2 k(String trackingId) {
        g_2 tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new g_2(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}

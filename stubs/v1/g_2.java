// Stand-in for the analytics tracker (not served): it adds its own fields to each hit and keeps the hits it was
// sent, in order, since nothing here can be reached over the network.
package v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class g_2 {
    private final String trackingId;
    private String appVersion;
    private String screenName;
    private final List<Map<String, String>> sent = new ArrayList<>();

    g_2(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the app version sent with each hit. */
    public void i(String version) {
        appVersion = version;
    }

    /** Sets the screen name sent with each later hit. */
    public void p(String name) {
        screenName = name;
    }

    /** Sends one hit built by d_2 or c_2. */
    public synchronized void d(Map<String, String> hit) {
        Map<String, String> full = new HashMap<>(hit);
        full.put("tid", trackingId);
        if (appVersion != null) {
            full.put("av", appVersion);
        }
        if (screenName != null) {
            full.put("cd", screenName);
        }
        sent.add(full);
    }

    /** The hits sent so far. */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sent));
    }
}

// Stand-in for the analytics library's event hit builder (not served).
package v1;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
    private final Map<String, String> hit = new HashMap<>();

    public d_2() {
        hit.put("t", "event");
    }

    /** Event category. */
    public d_2 e(String category) {
        hit.put("ec", category);
        return this;
    }

    /** Event action. */
    public d_2 d(String action) {
        hit.put("ea", action);
        return this;
    }

    /** Event label. */
    public d_2 f(String label) {
        hit.put("el", label);
        return this;
    }

    /** Event value. */
    public d_2 g(long value) {
        hit.put("ev", Long.toString(value));
        return this;
    }

    /** Custom dimension at an index. */
    public d_2 c(int index, String value) {
        hit.put("cd" + index, value);
        return this;
    }

    /** The hit's fields. */
    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}

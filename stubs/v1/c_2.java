// Stand-in for the analytics library's screen-view hit builder (not served).
package v1;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    /** The hit's fields. */
    public Map<String, String> a() {
        Map<String, String> hit = new HashMap<>();
        hit.put("t", "screenview");
        return hit;
    }
}

// Stand-in for ksoap2's SoapObject (not served by the registry): a bag of named properties, with
// only the members that the app calls. x(String) keeps the app's name for "property as string".
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
    /** Filled by the SOAP parser, which is not part of this stand-in. */
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public int getPropertyCount() {
        return properties.size();
    }

    /** The named property as a string, or null when it is absent. */
    public String x(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }
}

// Stand-in for ksoap2's PropertyInfo (not served by the registry): the name and type of one
// serialized property, the fields that the app sets.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object type;
}

package app.config;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

/**
 * A record that a SOAP serializer reads and writes property by property.
 */
public abstract class PropertyItem {
    public abstract int getPropertyCount();

    public abstract void setProperty(int index, Object value);

    public abstract void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    public abstract Object getProperty(int index);
}

/*
 * Holds three values, number, description and version, and exposes them by index 0 to 2 through
 * the PropertyItem overrides so a ksoap2 serializer can read and write them as Number, Description
 * and Version. A constructor also fills them from a SoapObject. setProperty, getPropertyInfo and
 * getProperty must keep the same index order, since each switch relies on the same positions.
 */
package app.config;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ItemInfo extends PropertyItem {
    public int number;
    public String description;
    public String version;

    public ItemInfo() {
        this.number         = 0;
        this.description    = "";
        this.version        = "";
    }

    public ItemInfo(SoapObject properties) {
        try {
            // get the values out and save them.
            this.number         = 0;
            this.description    = "";
            this.version        = "";

            // Both this try and the outer one swallow failures, so anything not read keeps the
            // defaults above; a bad Number leaves 0 and description and version are still read.
            try {
                this.number = Integer.parseInt(properties.x("Number"));
            } catch (Exception ex) {
            }

            // Description and version are read only when the object has more than one property;
            // with a single property both stay empty strings.
            if (properties.getPropertyCount() > 1) {
                this.description = properties.x("Description");
                this.version = properties.x("Version");
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public int getPropertyCount() {
        // Must match the number of cases in the three switches below.
        return 3;
    }

    @Override
    public void setProperty(int index, Object value) {
        switch (index) {
            case 0:
                // The value's text form is parsed, so a non-numeric value throws
                // NumberFormatException here instead of leaving 0 as the constructor does.
                this.number = Integer.parseInt(value.toString());
                break;
            case 1:
                this.description = (String)value;
                break;
            case 2:
                this.version = (String)value;
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "Number";
                info.type = int.class;
                break;
            case 1:
                info.name = "Description";
                info.type = description.getClass();
                break;
            case 2:
                info.name = "Version";
                info.type = version.getClass();
                break;
        }
    }

    @Override
    public Object getProperty(int index)
    {
        switch (index) {
            case 0:
                return this.number;
            case 1:
                return this.description;
            case 2:
                return this.version;
        }
        // Any index outside 0 to 2 gives null.
        return null;
    }
}

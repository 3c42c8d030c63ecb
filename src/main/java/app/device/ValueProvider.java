package app.device;

/** Supplies one string value, e.g. of the device. */
public interface ValueProvider {
    String getValue();
}

package device.core;

/** Something that describes itself in one line. */
public interface Describable {
  String describe();
}

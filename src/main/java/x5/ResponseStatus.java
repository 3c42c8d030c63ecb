package x5;

/**
 * Outcome of a reader command: status word 9000, 63F2 (suspended) or any other.
 */
public enum ResponseStatus {
  Success, Suspended, Error
}

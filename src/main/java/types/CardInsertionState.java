package types;

/**
 * Whether a chip card sits in the reader.
 */
public enum CardInsertionState {
  Unknown, FullyRemoved, FullyInserted
}

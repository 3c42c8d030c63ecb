package types;

/**
 * Format of a data element: binary values travel as hex, the others as text.
 */
public enum DataFormat {
  BINARY, ALPHABETIC, ALPHANUMERIC, ALPHANUMERIC_SPECIALCHARACTERS
}

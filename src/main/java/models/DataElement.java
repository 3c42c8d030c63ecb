package models;

import types.DataKey;

/**
 * One element of a command template.
 */
public class DataElement {

  private final DataKey key;

  public DataElement(DataKey key) {
    this.key = key;
  }

  public DataKey getKey() {
    return key;
  }
}

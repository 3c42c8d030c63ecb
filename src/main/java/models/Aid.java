package models;

/**
 * An EMV application: its AID in hex, the reader's index for it and its name.
 */
public class Aid {

  private final String hexValue;
  private final String index;
  private final String name;

  public Aid(String hexValue, String index, String name) {
    this.hexValue = hexValue;
    this.index = index;
    this.name = name;
  }

  public String getHexValue() {
    return hexValue;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name + " (" + hexValue + ")";
  }
}

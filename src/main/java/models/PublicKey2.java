package models;

/**
 * A certificate-authority public key as the reader takes it (hex).
 */
public class PublicKey2 {

  private final String hexValue;

  public PublicKey2(String hexValue) {
    this.hexValue = hexValue;
  }

  public String getHexValue() {
    return hexValue;
  }
}

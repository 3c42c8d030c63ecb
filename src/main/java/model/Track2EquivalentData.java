package model;

/**
 * EMV tag 57: PAN "D" YYMM service-code discretionary, in hex nibbles, padded with F.
 */
public class Track2EquivalentData extends CardData2 {

  public static Track2EquivalentData parse(String hex) {
    if (hex == null) {
      return null;
    }
    String text = hex.toUpperCase();
    if (text.endsWith("F")) {
      text = text.substring(0, text.length() - 1);
    }
    Track2EquivalentData data = new Track2EquivalentData();
    int separator = text.indexOf('D');
    data.pan = separator < 0 ? text : text.substring(0, separator);
    if (separator >= 0) {
      data.readDiscretionary(text.substring(separator + 1));
    }
    return data;
  }
}

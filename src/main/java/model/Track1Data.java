package model;

import util.DataConverter;

/**
 * Track 1 ("%B" PAN "^" NAME "^" YYMM service-code discretionary "?"), given as hex of its text.
 */
public class Track1Data extends CardData2 {

  public static Track1Data parse(String hex) {
    if (hex == null) {
      return null;
    }
    String text = DataConverter.hexToAscii(hex);
    int start = text.indexOf('B');
    String[] fields = text.substring(start + 1).replace("?", "").split("\\^");
    Track1Data data = new Track1Data();
    data.pan = fields[0].trim();
    if (fields.length > 1) {
      data.cardHolderName = fields[1].trim();
    }
    if (fields.length > 2) {
      data.readDiscretionary(fields[2]);
    }
    return data;
  }
}

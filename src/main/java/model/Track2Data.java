/*
 * Turns hex-encoded track 2 text into a PAN and an expiry by splitting at '='.
 */
package model;

import util.DataConverter;

/**
 * Track 2 (";" PAN "=" YYMM service-code discretionary "?"), given as hex of its text.
 */
public class Track2Data extends CardData2 {

  public static Track2Data parse(String hex) {
    if (hex == null) {
      return null;
    }
    // With the sentinels removed, ';4111=2512?' becomes PAN 4111 and expiry 2512.
    String text = DataConverter.hexToAscii(hex).replace(";", "").replace("?", "");
    Track2Data data = new Track2Data();
    int separator = text.indexOf('=');
    // Without '=', the whole text is the PAN and the expiry stays null.
    data.pan = separator < 0 ? text : text.substring(0, separator);
    if (separator >= 0) {
      data.readDiscretionary(text.substring(separator + 1));
    }
    return data;
  }
}

package model;

import java.util.EnumMap;

import types.DataKey;

/**
 * Card fields read from a track or from chip data: PAN, cardholder name and expiry (YYMM).
 */
public class CardData2 {

  protected String pan;
  protected String cardHolderName;
  protected String expiryDate;

  /**
   * Fills PAN, expiry and name from the EMV TLV list in RoamEncryptedEMVdata, where the
   * reader put them in the clear; keys already present stay.
   */
  public static void populate(EnumMap<DataKey, Object> map) {
    Object data = map.get(DataKey.RoamEncryptedEMVdata);
    if (data == null) {
      return;
    }
    String hex = data.toString();
    int i = 0;
    try {
      while (i + 4 <= hex.length()) {
        int tagLen = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
        String tag = hex.substring(i, i + tagLen);
        i += tagLen;
        int len = Integer.parseInt(hex.substring(i, i + 2), 16);
        i += 2;
        String value = hex.substring(i, i + 2 * len);
        i += 2 * len;
        DataKey key = DataKey.fromTag(tag);
        if (key == DataKey.Track2EquivalentData) {
          Track2EquivalentData t2 = Track2EquivalentData.parse(value);
          putIfAbsent(map, DataKey.PAN, t2.getPan());
          putIfAbsent(map, DataKey.CardExpDate, t2.getExpiryDate());
        } else if (key == DataKey.PAN) {
          putIfAbsent(map, DataKey.PAN, value.replace("F", ""));
        } else if (key == DataKey.CardExpDate) {
          putIfAbsent(map, DataKey.CardExpDate, value.substring(0, Math.min(4, value.length())));
        } else if (key == DataKey.CardHolderName) {
          putIfAbsent(map, DataKey.CardHolderName, util.DataConverter.hexToAscii(value).trim());
        }
      }
    } catch (RuntimeException e) {
      util.Log2.error("CardData2", e);
    }
  }

  private static void putIfAbsent(EnumMap<DataKey, Object> map, DataKey key, String value) {
    if (value != null && !value.isEmpty() && !map.containsKey(key)) {
      map.put(key, value);
    }
  }

  public String getPan() {
    return pan;
  }

  public String getCardHolderName() {
    return cardHolderName;
  }

  public String getExpiryDate() {
    return expiryDate;
  }

  public String getLast4Digits() {
    return pan != null && pan.length() >= 4 ? pan.substring(pan.length() - 4) : null;
  }

  /** The PAN with all but the last four digits masked. */
  public String getRedactedCardNumber() {
    if (pan == null || pan.length() < 4) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < pan.length() - 4; i++) {
      sb.append('*');
    }
    return sb.append(getLast4Digits()).toString();
  }

  /** Expiry (YYMM) from the digits after a track's field separator. */
  protected void readDiscretionary(String afterSeparator) {
    if (afterSeparator.length() >= 4) {
      expiryDate = afterSeparator.substring(0, 4);
    }
  }
}

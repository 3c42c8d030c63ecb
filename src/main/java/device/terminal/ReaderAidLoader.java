/*
 * Supplies the chip applications used when a reader is set up. load reports success at once
 * without loading anything. The getters return a fixed list of seven contact applications, and
 * empty contactless and TAC data.
 */
package device.terminal;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import gatewaytypes.GatewayType;
import models.Aid;
import terminal.TerminalAidLoader;
import terminal.TerminalSetupCallback;
import types.TerminalType;

/**
 * The chip applications the app accepts (the card brands the merchant server takes), loaded into
 * a chip reader after it connects.
 */
public class ReaderAidLoader implements TerminalAidLoader {

  /**
   * Unmodifiable, so callers cannot change this one shared static list. The second value of each
   * entry numbers it from 1 to 7 in list order.
   */
  private static final List<Aid> CONTACT_AIDS = Collections.unmodifiableList(Arrays.asList(
      new Aid("A0000000031010", "1", "VISA CREDIT"),
      new Aid("A0000000032010", "2", "VISA ELECTRON"),
      new Aid("A0000000041010", "3", "MASTERCARD"),
      new Aid("A0000000043060", "4", "MAESTRO"),
      new Aid("A00000002501", "5", "AMERICAN EXPRESS"),
      new Aid("A0000001523010", "6", "DISCOVER"),
      new Aid("A0000000651010", "7", "JCB")));

  @Override
  public void load(Context context, TerminalType terminalType, GatewayType gatewayType, TerminalSetupCallback callback) {
    callback.onSuccess();
  }

  @Override
  public List<Aid> getContactAids() {
    return CONTACT_AIDS;
  }

  @Override
  public List<Aid> getContactlessAids() {
    return Collections.emptyList();
  }

  @Override
  public Map<String, String> getTacMap() {
    return Collections.emptyMap();
  }
}

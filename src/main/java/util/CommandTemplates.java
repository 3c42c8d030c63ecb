package util;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import models.DataElement;
import types.CommandCode;
import types.DataKey;

/**
 * The TLV elements each EMV command may carry, in the order they are put into the frame.
 */
public final class CommandTemplates {

  private static final Map<CommandCode, Set<DataElement>> TEMPLATES = new EnumMap<>(CommandCode.class);

  static {
    TEMPLATES.put(CommandCode.EMVStartTransaction, of(DataKey.AmountAuthorized,
        DataKey.TransactionType, DataKey.TransactionCurrencyCode, DataKey.TransactionDate));
    TEMPLATES.put(CommandCode.EMVTransactionData, of(DataKey.AmountAuthorized));
    TEMPLATES.put(CommandCode.EMVCompleteTransaction, of(DataKey.ResultofOnlineProcess,
        DataKey.AuthorizationResponseCode, DataKey.AuthorizationCode));
  }

  private CommandTemplates() {}

  private static Set<DataElement> of(DataKey... keys) {
    Set<DataElement> set = new LinkedHashSet<>();
    for (DataKey key : keys) {
      set.add(new DataElement(key));
    }
    return Collections.unmodifiableSet(set);
  }

  /** The elements of a command; empty for a command that carries none. */
  public static Set<DataElement> getElements(CommandCode command) {
    Set<DataElement> set = TEMPLATES.get(command);
    return set != null ? set : Collections.<DataElement>emptySet();
  }
}

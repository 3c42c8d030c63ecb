package callbacks;

import java.util.EnumMap;

import types.DataKey;
import x5.CardEvent;

/**
 * Receives the parsed reply of a reader command and the card events reported while it runs.
 */
public interface ResponseCallback {

  void onResponse(EnumMap<DataKey, Object> response);

  void onCardEvent(CardEvent event, String message);
}

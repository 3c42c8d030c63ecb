package terminal;

import android.content.Context;

import java.util.List;
import java.util.Map;

import gatewaytypes.GatewayType;
import models.Aid;
import types.TerminalType;

/**
 * Loads the AID lists and TAC map that a chip reader is set up with after it connects.
 */
public interface TerminalAidLoader {
    void load(Context context, TerminalType terminalType, GatewayType gatewayType, TerminalSetupCallback callback);

    List<Aid> getContactAids();

    List<Aid> getContactlessAids();

    Map<String, String> getTacMap();
}

/*
 * Builds reader command frames as uppercase hex strings. Most variable frames share one layout:
 * header bytes, a two-byte length of the data in bytes (hex characters / 2), the data, then a
 * trailing "00". Fixed commands return constant frames. The transaction builders encode each
 * parameter as tag, length and value, in the order of the element set from CommandTemplates, and
 * return null for command codes they do not handle.
 */
package device.connection;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class VellerelCommandBuilder {

  private static final String TAG = "VellerelCommandHelper";

  public static String buildInitCommand() {
    return "FF03020003FFFF0000";
  }

  public static String buildVersionCommand() {
    return "FF8808020000";
  }

  public static String buildReadConfigCommand() {
    return "F6000A8044DD5AA500FF0000001903";
  }

  public static String buildEnableBeepCommand() {
    return "FF0A000000";
  }

  /**
   * The byte after "0401" gives the size of the value: 100 becomes "FF880401016400", while 300
   * (0x012C) needs two bytes and becomes "FF88040102012C00".
   */
  public static String buildSetBrightnessCommand(int brightness) {
    if (brightness > 255) {
      return String.format("FF88040102%04X00", brightness);
    } else {
      return String.format("FF88040101%02X00", brightness);
    }
  }

  /**
   * The identifier must be a hex string; its byte count goes into the length field, so "A1B2C3"
   * yields "FF8112000003A1B2C300".
   */
  public static String buildApplicationIdCommand(Map<types.DataKey, Object> parameters) {
    String applicationIdentifier = (String) parameters.get(types.DataKey.ApplicationIdentifier);
    return "FF811200"
        + String.format("%04X", applicationIdentifier.length() / 2)
        + applicationIdentifier
        + "00"; // ending
  }

  /**
   * Uses the same size-byte rule as brightness: 60 gives "FF8804000013C00" and 300 gives
   * "FF88040002012C00".
   */
  public static String buildSetTimeoutCommand(int timeoutSeconds) {
    if (timeoutSeconds > 255) {
      return String.format("FF88040002%04X00", timeoutSeconds);
    } else {
      return String.format("FF88040001%02X00", timeoutSeconds);
    }
  }

  public static String buildDisplayOffCommand() {
    return "FF84000000";
  }

  public static String buildReadCapabilitiesCommand() {
    return "FF00020000";
  }

  public static String buildAbortCommand() {
    return "FF88000000";
  }

  public static String buildResetCommand() {
    return "FF810100000000";
  }

  public static String buildStartCommand() {
    return "FF00010000";
  }

  public static String buildStopCommand() {
    return "FF811700000000";
  }

  public static String buildStatusCommand() {
    return "FF810400000000";
  }

  /**
   * The byte after "FF8100" picks the list type: 02 for contactless, 03 for AIDs with TLV data, 00
   * otherwise. The data is the AID count followed by each AID's hex. Two contactless AIDs "AABB"
   * and "CCDD" give "FF8100020005" + "02AABBCCDD" + "00".
   */
  public static String buildAidListCommand(types.CommandCode command, List<models.Aid> aids) {
    StringBuilder commandString = new StringBuilder();
    StringBuilder dataString = new StringBuilder();
    commandString.append("FF8100");
    if (command == types.CommandCode.SubmitContactlessAIDsList) {
      commandString.append("02");
    } else if (command == types.CommandCode.SubmitAIDsWithTLVDataList) {
      commandString.append("03");
    } else {
      commandString.append("00");
    }
    dataString.append(String.format("%02X", aids.size()));
    for (models.Aid aid : aids) {
      dataString.append(aid.getHexValue());
    }
    commandString.append(String.format("%04X", dataString.length() / 2));
    commandString.append(dataString);
    commandString.append("00"); // ending
    return commandString.toString();
  }

  /**
   * The key's hex value is framed with its byte count, so a 6-character value gets the length
   * "0003".
   */
  public static String buildKeyCommand(models.PublicKey2 key) {
    String publicKeyValue = key.getHexValue();
    return "FF810200" // fixed for command
        + String.format("%04X", (publicKeyValue.length() / 2))
        + publicKeyValue
        + "00"; // ending
  }

  /**
   * Each template element whose value is present adds its tag, a length and the hex value; the
   * command key itself is skipped. The length takes two hex digits up to 127 bytes and four above
   * that. For example, value "1234" adds its tag + "02" + "1234". With no values the frame is
   * "FF8116000000" + "00".
   */
  public static String buildTransactionStopCommand(Map<types.DataKey, Object> parameters) {
    StringBuilder requestCommand = new StringBuilder();
    StringBuilder requestData = new StringBuilder();
    types.CommandCode requestName = (types.CommandCode) parameters.get(types.DataKey.Command);
    requestCommand.append("FF811600");
    Set<models.DataElement> commandTemplate = util.CommandTemplates.getElements(requestName);
    for (models.DataElement dataElement : commandTemplate) {
      types.DataKey dataKey = dataElement.getKey();
      Object value = parameters.get(dataKey);
      if (dataKey != null && dataKey != types.DataKey.Command && value != null) {
        requestData.append(dataKey.getTag());
        int len = value.toString().length() / 2;
        if (len > 127) requestData.append(String.format("%04X", len));
        else requestData.append(String.format("%02X", len));
        requestData.append(value);
      }
    }
    requestCommand.append(String.format("%04X", requestData.length() / 2));
    if (requestData.length() > 0) requestCommand.append(requestData);
    requestCommand.append("00");
    util.Log2.debug(TAG, "getTransactionStopCommand::" + requestCommand.toString());
    return requestCommand.toString();
  }

  /**
   * Only the three EMV transaction commands are built. For RP350x reader models this also writes
   * into the caller's parameter map.
   */
  public static String buildTransactionCommand(
      constants.ReaderModel readerModel, Map<types.DataKey, Object> parameters) {
    StringBuilder requestCommand = new StringBuilder();
    StringBuilder requestData = new StringBuilder();

    types.CommandCode requestName = (types.CommandCode) parameters.get(types.DataKey.Command);
    Set<models.DataElement> commandTemplate = util.CommandTemplates.getElements(requestName);

    util.Log2.debug(TAG, String.format("input parameters for::%s::%s", requestName, parameters.keySet().toString()));

    // P2 defaults to "00" when it is absent or null, and only the start-transaction header uses
    // it.
    types.DataKey dataKey = types.DataKey.P2Field;
    String p2Value =
        parameters.containsKey(dataKey) && parameters.get(dataKey) != null
            ? parameters.get(dataKey).toString()
            : "00";

    switch (requestName) {
      case EMVTransactionData:
        {
          requestCommand.append("FF811300");
          break;
        }
      case EMVStartTransaction:
        {
          requestCommand.append("FF8110").append(p2Value);
          break;
        }
      case EMVCompleteTransaction:
        {
          requestCommand.append("FF811500");
          if (readerModel == constants.ReaderModel.RP350x) {
            types.DataKey dataKeyResultOfOnlineProcess = types.DataKey.ResultofOnlineProcess;
            // For RP350x, when the online result is "01" and no authorization code was given,
            // "123456" is put into the caller's map so that the template loop below encodes it.
            if (parameters.containsKey(dataKeyResultOfOnlineProcess)
                && parameters.get(dataKeyResultOfOnlineProcess).equals("01")) {
              types.DataKey dataKeyAuthorizationCode = types.DataKey.AuthorizationCode;
              if (!parameters.containsKey(dataKeyAuthorizationCode)) {
                // add a default authorization code
                parameters.put(dataKeyAuthorizationCode, "123456");
              }
            }
          }
          // RP350x: replace authorization response code 3130 with 3030
          if (readerModel == constants.ReaderModel.RP350x) {
            types.DataKey dataKeyAuthorizationResponseCode = types.DataKey.AuthorizationResponseCode;
            if (parameters.containsKey(dataKeyAuthorizationResponseCode)
                && parameters.get(dataKeyAuthorizationResponseCode).equals("3130")) {
              parameters.put(dataKeyAuthorizationResponseCode, "3030");
            }
          }
          break;
        }
      default:
        // Unsupported command codes return null before any data is built.
        return null;
    }

    // Element order comes from the template set, not from the map. Command and P2 are skipped
    // because they are already in the header.
    for (models.DataElement element : commandTemplate) {
      // append parameters in the order given by the command template
      types.DataKey key = element.getKey();
      Object value = parameters.get(key);
      if (key == null || key == types.DataKey.Command || key == types.DataKey.P2Field || value == null) {
        // skip command name and p2 param (handled explicitly) and missing values
        continue;
      }
      requestData.append(key.getTag());
      int len = value.toString().length() / 2;
      // Here the length uses two hex digits up to 255 bytes and four above that: a 300-byte value
      // gets "012C", while a 6-byte value gets "06".
      if (len > 255) requestData.append(String.format("%04X", len));
      else requestData.append(String.format("%02X", len));
      requestData.append(value);
    }

    // The total data length is the byte count of all the encoded elements. A single element "T" +
    // "02" + "0102" contributes its tag's bytes plus 3.
    requestCommand.append(String.format("%04X", requestData.length() / 2));
    requestCommand.append(requestData);
    requestCommand.append("00"); // ending

    util.Log2.debug(TAG, "getTransactionCommand::" + requestName.toString() + "::" + requestCommand.toString());
    return requestCommand.toString();
  }

  /**
   * Lists the DOL entries as tag plus expected length. The command code selects the list byte
   * after "FF8107".
   */
  public static String buildConfigureDolListCommand(types.CommandCode commandCode, List<types.DataKey> dolDataKeys) {

    StringBuilder fullCommand = new StringBuilder();
    StringBuilder dataCommand = new StringBuilder();

    fullCommand.append("FF8107"); // SetDOLData

    for (types.DataKey key : dolDataKeys) {
      dataCommand.append(key.getTag());
      // Lengths above 255 cannot fit in one byte and are sent as "FF".
      if (key.getLength() > 255) {
        dataCommand.append("FF");
      } else {
        dataCommand.append(String.format("%02X", key.getLength()));
      }
    }

    // Selector bytes: amount 00, online 01, response 02, contactless response 03, contactless
    // online 04. Any other code returns null, even though the data was already built.
    switch (commandCode) {
      case ConfigureAmountDOLData:
        fullCommand.append("00");
        break;
      case ConfigureOnlineDOLData:
        fullCommand.append("01");
        break;
      case ConfigureResponseDOLData:
        fullCommand.append("02");
        break;
      case ConfigureContactlessOnlineDOLData:
        fullCommand.append("04");
        break;
      case ConfigureContactlessResponseDOLData:
        fullCommand.append("03");
        break;
      default:
        return null;
    }

    fullCommand.append(String.format("%04X", dataCommand.length() / 2));
    fullCommand.append(dataCommand);
    fullCommand.append("00");

    util.Log2.debug(TAG, "getConfigureDOLListCommand::" + fullCommand.toString());

    return fullCommand.toString();
  }
}

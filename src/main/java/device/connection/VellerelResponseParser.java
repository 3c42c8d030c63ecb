/*
 * Decodes raw reply bytes from a card reader into EnumMap<DataKey, Object> results, one static
 * parser per kind of reply, with no state shared between calls beyond the log tag.
 * parseEmvResponse picks a decoder from the command and the reply's first byte. Those decoders are
 * parseParams (through parseFixedParams or parseVariableParams), parseAidList,
 * parseMagneticStripeData (built on parseTrackBlock) and parseSwipedDataWKPAN. Track decoders and
 * parseParams end by calling fillCardFieldsFromTracks, which derives card fields through
 * copyCardData. Other parsers read fixed-offset layouts: reader info, certificate versions, device
 * counters, RSA-OAEP status bytes and PIN strings. Many parsers catch exceptions and add
 * ResponseStatus.Error instead of throwing, while others only log and return what was filled so
 * far.
 */
package device.connection;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.DataConverter;
import util.HexUtils;
import util.Log2;
import util.StringUtils;
import types.CardInsertionState;
import types.CardType;
import types.CommandCode;
import types.DataFormat;
import types.DataKey;
import types.ErrorCode;
import constants.ReaderModel;
import x5.ResponseStatus;
import types.ResponseType;
import models.Aid;
import model.CardData2;
import model.CertificateInfo;
import model.KeyMappingInfo;
import model.ReaderInfo;
import model.Track1Data;
import model.Track2Data;
import model.Track2EquivalentData;

/**
 * Utility class to parse VELLEREL reader response
 */
public class VellerelResponseParser {

    /**
     * Log tag used by most methods here; parseParams, parseTrackBlock, parseReaderCapabilities and
     * parseDeviceStatistics log under their own literal tags instead.
     */
    private static final String LOG_TAG = "VellerelResponseParser";

    /**
     * Centralized method to parse EMV and Magstripe response
     * @param cmd command the response belongs to
     * @param contact params of the contact amount DOL
     * @param contactRsp params of the contact response DOL
     * @param contactOnlineRsp params of the contact online DOL
     * @param contactless params of the contactless response DOL
     * @param contactlessOnlineRsp params of the contactless online DOL
     * @param response raw reader response
     * @return parsed values
     */
    public static EnumMap<DataKey, Object> parseEmvResponse(CommandCode cmd,
                                                            List<DataKey> contact,
                                                            List<DataKey> contactRsp,
                                                            List<DataKey> contactOnlineRsp,
                                                            List<DataKey> contactless,
                                                            List<DataKey> contactlessOnlineRsp,
                                                            byte[] response) {
        // This map is always returned, because every exception is caught below; on failure it may
        // hold only ResponseCode = Error alongside whatever entries were added first.
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        try {
            // These defaults survive when byte 0 matches no branch. For example, an
            // EMVTransactionData reply starting with 0x05 yields ResponseType UNKNOWN, CardType
            // ContactEMV and no parsed fields.
            ResponseType responseType = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;
            // Guard before response[0] is read; a null or zero-length reply returns early and
            // carries neither ResponseType nor CardType.
            if (response == null || response.length <= 0) {
                Log2.debug(LOG_TAG, "empty response");
                rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
                return rsp;
            }
            // A command with no case here leaves the map empty, even for a non-empty reply.
            switch (cmd) {
                case EMVStartTransaction:
                    // Byte 0 is the reply subtype; parseParams starts reading at index 1, so this
                    // byte never becomes part of a field.
                    if (response[0] == 0x00) {
                        responseType = ResponseType.CONTACT_AMOUNT_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        // Contact amount DOL: fields are laid out in the order of the contact
                        // list, each at its fixed maximum width unless the key itself is variable.
                        rsp.putAll(parseFixedParams(contact, response));
                    } else if (response[0] == 0x01) {
                        responseType = ResponseType.LIST_OF_AIDS;
                        // parseAidList reads the entry count from byte 1 and returns a partial
                        // list if the reply is cut short.
                        rsp.put(DataKey.ListOfApplicationIdentifiers, parseAidList(response));
                    } else if (response[0] == 0x02) {
                        responseType = ResponseType.MAGNETIC_CARD_DATA;
                        cardType = CardType.MagneticStripe;
                        rsp.put(DataKey.FormatID, "77");
                        // Track blocks start at byte 1, followed by optional KSN and
                        // encrypted-track data.
                        rsp.putAll(parseMagneticStripeData(response));
                    } else if (response[0] == 0x03) {
                        responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                        cardType = CardType.ContactlessEMV;
                        rsp.put(DataKey.FormatID, "77");
                        // Contactless replies use the variable layout, so every field, whatever
                        // its DataKey says, is preceded by a 2-byte length.
                        rsp.putAll(parseVariableParams(contactless, response));
                    } else if (response[0] == 0x04) {
                        responseType = ResponseType.CONTACTLESS_ONLINE_DOL;
                        cardType = CardType.ContactlessEMV;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseVariableParams(contactlessOnlineRsp, response));
                    } else if (response[0] == 0x06) {
                        responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseFixedParams(contactRsp, response));
                    } else if (findStartMarker(response) != -1) { // swiped data
                        // magstripe
                        cardType = CardType.MagneticStripe;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseSwipedDataWKPAN(response));
                    }
                    // Written after the branch, so every reply to this command carries a
                    // ResponseType and CardType, even when nothing else was parsed.
                    rsp.put(DataKey.ResponseType, responseType);
                    rsp.put(DataKey.CardType, cardType);
                    break;
                // Same subtypes as EMVStartTransaction except 0x03, 0x04 and swiped data, which
                // are not decoded for this command.
                case EMVFinalApplicationSelection:
                    if (response[0] == 0x00) {
                        responseType = ResponseType.CONTACT_AMOUNT_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseFixedParams(contact, response));
                    } else if (response[0] == 0x01) {
                        responseType = ResponseType.LIST_OF_AIDS;
                        rsp.put(DataKey.ListOfApplicationIdentifiers, parseAidList(response));
                    } else if (response[0] == 0x02) {
                        responseType = ResponseType.MAGNETIC_CARD_DATA;
                        cardType = CardType.MagneticStripe;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseMagneticStripeData(response));
                    } else if (response[0] == 0x06) {
                        responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseFixedParams(contactRsp, response));
                    }
                    rsp.put(DataKey.ResponseType, responseType);
                    rsp.put(DataKey.CardType, cardType);
                    break;
                // Both commands share one decoding. Subtypes 0x00 and 0x02 both map to
                // CONTACT_RESPONSE_DOL with the contactRsp list, and 0x01 uses contactOnlineRsp;
                // CardType always stays ContactEMV.
                case EMVTransactionData:
                case EMVResumeTransaction:
                    if (response[0] == 0x00) {
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseFixedParams(contactRsp, response));
                    } else if (response[0] == 0x01) {
                        responseType = ResponseType.CONTACT_ONLINE_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseFixedParams(contactOnlineRsp, response));
                    } else if (response[0] == 0x02) {
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseFixedParams(contactRsp, response));
                    }
                    rsp.put(DataKey.ResponseType, responseType);
                    rsp.put(DataKey.CardType, cardType);
                    break;
                // Only here does subtype 0x01 switch to contactless: the variable layout and the
                // contactless list.
                case EMVCompleteTransaction:
                    if (response[0] == 0x00) {
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseFixedParams(contactRsp, response));
                    } else if (response[0] == 0x01) {
                        cardType = CardType.ContactlessEMV;
                        responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                        rsp.put(DataKey.FormatID, "77");
                        rsp.putAll(parseVariableParams(contactless, response));
                    }
                    rsp.put(DataKey.ResponseType, responseType);
                    rsp.put(DataKey.CardType, cardType);
                    break;
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, e);
            rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
        }
        return rsp;
    }

    /**
     * Byte 0 is a format flag, bytes 2 to 42 hold 41 bytes of KSN text, and for flag 2 byte 46
     * starts the length of the encrypted track. If bit 0x80 of that length byte is set, its low 7
     * bits count the length bytes that follow. Example: 0x82 means two length bytes at 47 and 48,
     * decoded by DataConverter.toInt, with data from index 49. A short-form byte 0x20 means 32
     * data bytes from index 47.
     */
    public static EnumMap<DataKey, Object> parseEncryptedTrack(byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        try {
            byte[] flagWithKSN = new byte[41];
            // The copy happens before the flag check, so a reply shorter than 43 bytes throws here
            // and the method returns an empty map.
            System.arraycopy(response, 2, flagWithKSN, 0, 41);
            if (response[0] == 2) {
                String ksnWithFlag = new String(flagWithKSN, "UTF-8");
                // Flag 2 keeps only the first 20 characters of the 41-byte text as the KSN.
                rsp.put(DataKey.KSN, ksnWithFlag.substring(0, 20));
                int currIndex = 47, listLen = response[46];
                // response[46] is a signed byte widened to int; 0x82 becomes -126, which still has
                // bit 0x80 set, and masking with 0x7f gives 2.
                if ((listLen & 0x80) > 0) {
                    listLen = (listLen & 0x7f);
                    byte[] lenBytes = new byte[listLen];
                    System.arraycopy(response, 47, lenBytes, 0, listLen);
                    listLen = DataConverter.toInt(lenBytes);
                    currIndex = 47 + lenBytes.length;
                }
                byte[] encryTrack = new byte[listLen];
                System.arraycopy(response, currIndex, encryTrack, 0, listLen);
                rsp.put(DataKey.EncryptedTrack, HexUtils.toHex(encryTrack));
            } else if (response[0] == 1) {
                String ksnWithFlag = new String(flagWithKSN, "UTF-8");
                // Flag 1 stores the whole sanitized 41-byte text as the KSN and no encrypted
                // track. Any other flag returns an empty map.
                rsp.put(DataKey.KSN, StringUtils.sanitize(ksnWithFlag));
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, e);
        }
        return rsp;
    }

    /**
     * The reply bytes are read as JSON text, and only the first key returned by the iterator is
     * examined, because of the break. Its object's "name" value goes through
     * DataConverter.hexToAscii and then has trailing spaces removed.
     */
    public static EnumMap<DataKey, Object> parseFirmwareVersion(byte[] response) {
        String fwVersion = "";
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        try {
            try {
                JSONObject jsonObject = new JSONObject(HexUtils.bytesToString(response));
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject value = jsonObject.getJSONObject(key);
                    // optString falls back to "", and an empty value skips the decoding step, so
                    // FirmwareVersion becomes the sanitized empty string.
                    fwVersion = value.optString("name", "");
                    if (!fwVersion.isEmpty()) {
                        fwVersion = DataConverter.hexToAscii(fwVersion);
                        // Strips only trailing spaces from a padded field, e.g. "1.2.3   " becomes
                        // "1.2.3"; leading and inner spaces stay.
                        fwVersion = fwVersion.replaceAll(" +$", "");
                    }
                    break;
                }
            } catch (JSONException e) {
                // A JSON error still lets FirmwareVersion and Command be written below, now
                // alongside ResponseCode = Error.
                Log2.error(LOG_TAG, e);
                rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
            }
            rsp.put(DataKey.FirmwareVersion, StringUtils.sanitize(fwVersion));
            rsp.put(DataKey.Command, CommandCode.GetFirmwareVersion);
        } catch (Exception e) {
            Log2.error(LOG_TAG, e);
            rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
        }
        return rsp;
    }

    /**
     * All decoding happens in the KeyMappingInfo constructor; there is no try block here, so
     * anything it throws reaches the caller.
     */
    public static EnumMap<DataKey, Object> parseKeyMappingInfo(byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        rsp.put(DataKey.KeyMappingInfo, new KeyMappingInfo(response));
        return rsp;
    }

    /**
     * Only byte 0 is examined and trailing bytes are ignored; the three recognised codes are the
     * ASCII CR, ESC and DEL values.
     */
    public static EnumMap<DataKey, Object> parseCaptureKeyPress(byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        String key;
        if (response[0] == 0x0D) {
            key = "Enter Key";
        } else if (response[0] == 0x1B) {
            key = "Cancel Key";
        } else if (response[0] == 0x7F) {
            key = "Clear Key";
        } else {
            key = "Unknown Key";
        }
        rsp.put(DataKey.CaptureKeyPress, key);
        return rsp;
    }

    /**
     * Reads a flat sequence of entries, each made of a 3-byte tag, a 1-byte length and that many
     * value bytes. Entries are matched against DataKey tag ids, and unknown tags are skipped while
     * the index still moves past their values.
     */
    public static EnumMap<DataKey, Object> parseRoamData(byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        try {
            rsp.put(DataKey.FormatID, "77");
            // len is response.length minus 4, so the loop only starts an entry where a full 4-byte
            // tag-plus-length header fits. A 10-byte reply gives len 6, and a reply under 4 bytes
            // gives a negative len and the error branch.
            int tlvCount = response.length - 3;
            int len = tlvCount - 1;
            if (len >= 0) {
                byte[] tag = new byte[4];
                byte[] card = new byte[4];
                for (int i = 0; i <= len; ) {
                    // The 3 tag bytes go into positions 1 to 3 of a zeroed 4-byte array, so
                    // BigInteger sees a leading zero byte and yields a positive int. Example: 9F
                    // 12 34 becomes 0x9F1234.
                    System.arraycopy(response, i, tag, 1, 3);
                    BigInteger bi = new BigInteger(tag);
                    int tagValue = bi.intValue();
                    i += 3;
                    // The length byte lands in the last position of a zeroed 4-byte array, so it
                    // reads unsigned: 0x90 gives 144, not -112.
                    System.arraycopy(response, i, card, 3, 1);
                    BigInteger bi1 = new BigInteger(card);
                    int stringLen = bi1.intValue();
                    i += 1;
                    byte[] value = new byte[stringLen];
                    System.arraycopy(response, i, value, 0, stringLen);
                    i += stringLen;
                    if (DataKey.RoamEncryptedEMVdata.getTagId() == tagValue) {
                        rsp.put(DataKey.RoamEncryptedEMVdata, HexUtils.toHex(value));
                    } else if (DataKey.KSN.getTagId() == tagValue) {
                        rsp.put(DataKey.KSN, new String(value, "UTF-8"));
                    } else if (DataKey.ManuallyEnteredPAN.getTagId() == tagValue) {
                        rsp.put(DataKey.ManuallyEnteredPAN, new String(value, "UTF-8"));
                    } else if (DataKey.ManuallyEnteredExpiryDate.getTagId() == tagValue) {
                        rsp.put(DataKey.ManuallyEnteredExpiryDate, new String(value, "UTF-8"));
                    }
                }
                // CardData2.populate runs only when encrypted EMV data was found; KSN or
                // manual-entry entries alone do not trigger it.
                if(rsp.containsKey(DataKey.RoamEncryptedEMVdata)){
                    CardData2.populate(rsp);
                }
            } else {
                Log2.debug(LOG_TAG, "empty response");
                rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, e);
            rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
        }
        return rsp;
    }

    /**
     * Any string of at least 16 characters is stored whole as the PIN block, with no trimming or
     * format check; a shorter string yields ResponseCode Error with InvalidCommandResponse.
     */
    public static EnumMap<DataKey, Object> parseEncryptedPinBlock(String response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        if (response.length() < 16) {
            rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
            rsp.put(DataKey.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            rsp.put(DataKey.EncryptedIsoPinBlock, response);
        }
        return rsp;
    }

    /**
     * Returns the offset at which indexOfBytes finds the start token, or -1 if it is absent.
     * Callers skip 3 bytes past that offset before reading a length.
     */
    private static int findStartMarker(byte[] payload) {
        byte[] startT1 = {};
        return indexOfBytes(payload, startT1);
    }

    /**
     * The layout is a status byte, then for each track a 2-byte big-endian length and the
     * characters. Each later track is preceded by its own status byte, and the chain stops at the
     * first non-zero status or at the end of the data. Only the first two status bytes are
     * recorded.
     */
    public static EnumMap<DataKey, Object> parseTrackData(byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        byte[] status = new byte[1];
        try {
            int currIndex = 0;
            int len = response.length;
            // The first status byte is stored as Track1Status before anything else is checked, so
            // it is present even on the error branch.
            System.arraycopy(response, currIndex, status, 0, 1);
            currIndex += 1;
            putTrackStatus(rsp, status, 1);

            if (status[0] == 0x00) {
                // track 1 data, characters are sent with an offset of 0x20
                int trackLen = (response[currIndex] & 0xFF) * 256 + (response[currIndex + 1] & 0xFF);
                currIndex += 2;
                byte[] asciiBytes = new byte[trackLen];
                for (int j = 0; j < trackLen; j++) {
                    // Adding 0x20 lifts each 6-bit code into printable ASCII: 0x21 becomes 0x41,
                    // 'A'.
                    asciiBytes[j] = (byte) (response[currIndex + j] + 32);
                }
                rsp.put(DataKey.Track1Data, HexUtils.toHex(asciiBytes));
                currIndex += trackLen;
                // a reply that ends with track 1 has no status byte for track 2
                if (currIndex < len) {
                    // The byte after track 1 is the track 2 status; it is stored as Track2Status
                    // even when non-zero, and it decides whether track 2 is read.
                    System.arraycopy(response, currIndex, status, 0, 1);
                    putTrackStatus(rsp, status, 2);
                }
                // if there is more data, repeat
                if (currIndex < len && status[0] == 0x00) {
                    // Steps over the status byte so that the next two bytes are read as track 2's
                    // length.
                    currIndex += 1;
                    // track 2 data, characters are sent with an offset of 0x30
                    trackLen = (response[currIndex] & 0xFF) * 256 + (response[currIndex + 1] & 0xFF);
                    currIndex += 2;
                    asciiBytes = new byte[trackLen];
                    for (int j = 0; j < trackLen; j++) {
                        // Track 2 uses an offset of 0x30: 0x05 becomes '5' and 0x0D becomes '=',
                        // the usual track 2 separator.
                        asciiBytes[j] = (byte) (response[currIndex + j] + 48);
                    }
                    rsp.put(DataKey.Track2Data, HexUtils.toHex(asciiBytes));
                    currIndex += trackLen;
                    if (currIndex < len) {
                        // The track 3 status byte only gates the next read; putTrackStatus has no
                        // key for it.
                        System.arraycopy(response, currIndex, status, 0, 1);
                    }
                    if (currIndex < len && status[0] == 0x00) {
                        currIndex += 1;
                        // track 3 data, characters are sent with an offset of 0x30
                        trackLen = (response[currIndex] & 0xFF) * 256 + (response[currIndex + 1] & 0xFF);
                        currIndex += 2;
                        asciiBytes = new byte[trackLen];
                        for (int j = 0; j < trackLen; j++) {
                            asciiBytes[j] = (byte) (response[currIndex + j] + 48);
                        }
                        rsp.put(DataKey.Track3Data, HexUtils.toHex(asciiBytes));
                        currIndex += trackLen;
                        if (currIndex < len) {
                            System.arraycopy(response, currIndex, status, 0, 1);
                        }
                        if (currIndex < len && status[0] == 0x00) {
                            currIndex += 1;
                            // virtual track data
                            trackLen = (response[currIndex] & 0xFF) * 256 + (response[currIndex + 1] & 0xFF);
                            currIndex += 2;
                            byte[] vt = new byte[trackLen];
                            // Virtual track bytes are copied unchanged, with no character offset,
                            // and nothing after them is read.
                            System.arraycopy(response, currIndex, vt, 0, trackLen);
                            rsp.put(DataKey.VirtualTrackData, HexUtils.toHex(vt));
                        }
                    }
                }

            } else {
                // A non-zero first status reads no track at all. The lines below still set
                // FormatID and CardType and run fillCardFieldsFromTracks, which then finds no
                // track data.
                rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
                rsp.put(DataKey.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }
            // Track replies are tagged FormatID "97", while the EMV and roam paths use "77".
            rsp.put(DataKey.FormatID, "97");
            rsp.put(DataKey.CardType, CardType.MagneticStripe);
            // Must run after the track entries are in the map, since it derives PAN, name and
            // expiry from them.
            fillCardFieldsFromTracks(rsp);
        } catch (Exception e) {
            Log2.error(LOG_TAG, e);
            rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
        }
        return rsp;
    }

    /**
     * The whole reply is stored through HexUtils.toHex as TerminalCapabilities. The bytes from a
     * fixed offset to the end are trimmed and read as the serial number; the offset is 13, or 15
     * for RP750x.
     */
    public static EnumMap<DataKey, Object> parseReaderCapabilities(ReaderModel readerModel, byte[] response) {

        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        try {
            int sIndex = 13;
            if (readerModel == ReaderModel.RP750x) {
                sIndex = 15;
            }
            // With a 29-byte reply on a non-RP750x model, len is 16 and bytes 13 to 28 become the
            // serial number. A reply of 13 bytes or fewer only logs a warning.
            int len = response.length - sIndex;
            rsp.put(DataKey.TerminalCapabilities, HexUtils.toHex(response));
            if (len > 0) {
                byte[] value = new byte[len];
                System.arraycopy(response, sIndex, value, 0, len);
                byte[] data = HexUtils.trimBytes(value);
                // Command is set only when a serial number was extracted, so its absence marks a
                // reply too short to hold one.
                rsp.put(DataKey.Command, CommandCode.ReadCapabilities);
                rsp.put(DataKey.InterfaceDeviceSerialNumber, StringUtils.sanitize(new String(data, "UTF-8")));
            } else {
                Log2.warn("parseReaderCapabilities", "corrupt data");
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, e);
        }
        return rsp;
    }

    /**
     * Fixed-width layout whose field widths depend on the total length. A base reply is 16 + 3×48
     * + 3×10 = 190 bytes, so any longer reply is read with 64-byte version fields. The extended
     * layout adds a 64-byte extended version, four 64-byte feature slots, a 32-byte model and a
     * 19-byte batch field, for 609 bytes in all.
     */
    public static EnumMap<DataKey, Object> parseReaderInfo(byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        List<String> enabledFeatures = new ArrayList<>();
        List<String> pinEnabled = new ArrayList<>();
        try {
            // Exactly 190 bytes is still the base layout; the test is strictly greater than 190.
            boolean extendedFirmwareVersion = (response.length > 190);
            int numberOfBytes;
            String formattedResponse;
            // The raw reply is also kept as one UTF-8 string, which stays in the map even if the
            // structured parse below fails.
            rsp.put(DataKey.ReaderVersion, new String(response, "UTF-8"));
            int currentIndex;

            // The first 16 bytes, trimmed, are passed to the builder's constructor before any
            // other field.
            ReaderInfo.ReaderInfoBuilder builder = new ReaderInfo.ReaderInfoBuilder(HexUtils.readString(response, 0, 16).trim());

            numberOfBytes = extendedFirmwareVersion ? 64 : 48;
            currentIndex = 16;
            builder = builder.firmwareVersion(HexUtils.readString(response, currentIndex, numberOfBytes));
            currentIndex += numberOfBytes;

            numberOfBytes = extendedFirmwareVersion ? 64 : 48;
            builder = builder.bootloaderVersion(HexUtils.readString(response, currentIndex, numberOfBytes));
            currentIndex += numberOfBytes;

            numberOfBytes = extendedFirmwareVersion ? 64 : 48;
            formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
            // This first feature field always goes to enabledFeatures; only the four extended
            // slots are screened by isPinEntered.
            enabledFeatures.add(formattedResponse);
            currentIndex += numberOfBytes;

            builder = builder.hardwareVersion(HexUtils.readString(response, currentIndex, 10).trim());
            currentIndex += 10;

            builder = builder.kernelVersion(HexUtils.readString(response, currentIndex, 10));
            currentIndex += 10;

            builder = builder.configVersion(HexUtils.readString(response, currentIndex, 10));
            currentIndex += 10;

            if (extendedFirmwareVersion) {

                builder = builder.extendedVersion(HexUtils.readString(response, currentIndex, 64));
                currentIndex += 64;

                // extendedFeatureEnabled[0]
                numberOfBytes = 64;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                // Each extended slot is sorted by isPinEntered, and a slot whose character 21 is
                // 'P' or 'p' goes to the PIN list instead.
                if (isPinEntered(formattedResponse)) {
                    pinEnabled.add(formattedResponse);
                } else {
                    enabledFeatures.add(formattedResponse);
                }
                currentIndex += numberOfBytes;

                // extendedFeatureEnabled[1]
                numberOfBytes = 64;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                if (isPinEntered(formattedResponse)) {
                    pinEnabled.add(formattedResponse);
                } else {
                    enabledFeatures.add(formattedResponse);
                }
                currentIndex += numberOfBytes;

                // extendedFeatureEnabled[2]
                numberOfBytes = 64;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                if (isPinEntered(formattedResponse)) {
                    pinEnabled.add(formattedResponse);
                } else {
                    enabledFeatures.add(formattedResponse);
                }
                currentIndex += numberOfBytes;

                // extendedFeatureEnabled[3]
                numberOfBytes = 64;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                if (isPinEntered(formattedResponse)) {
                    pinEnabled.add(formattedResponse);
                } else {
                    enabledFeatures.add(formattedResponse);
                }
                currentIndex += numberOfBytes;

                numberOfBytes = 32;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                builder = builder.hardwareModelNumber(StringUtils.sanitize(formattedResponse));
                currentIndex += numberOfBytes;

                numberOfBytes = 19;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                // This is the last field, so currentIndex is not advanced; in the extended layout
                // it ends at byte 609.
                builder = builder.batchNumber(StringUtils.sanitize(formattedResponse));
            }

            // Both lists are set for either layout; in the base layout pinEnabled stays empty.
            builder = builder.enabledFeatures(enabledFeatures);
            builder = builder.pinEnabledFeatures(pinEnabled);

            rsp.put(DataKey.ReaderVersionInfo, builder.build());
        } catch (Exception e) {
            // On failure no ReaderVersionInfo is written, but ReaderVersion may already be in the
            // map.
            Log2.error(LOG_TAG, e);
        }
        return rsp;
    }

    /**
     * Fixed character positions: 0 to 15 are the PIN block, 16 to 35 the 20-character KSN, and
     * anything after 35 is MAC data. A 52-character string gives a 16-character MAC; a string
     * under 36 characters is an error.
     */
    public static EnumMap<DataKey, Object> parseEncryptedPinAndKsn(String response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        int len = response.length();
        if (len < 36) {
            rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
            rsp.put(DataKey.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            // encrypted pin
            String pinPart = response.substring(0, 16);
            rsp.put(DataKey.EncryptedIsoPinBlock, pinPart);
            // ksn
            pinPart = response.substring(16, 36);
            rsp.put(DataKey.KSN, pinPart);
            if (len > 36) {
                // mac
                pinPart = response.substring(36);
                rsp.put(DataKey.MACData, pinPart);
            }
        }
        return rsp;
    }

    /**
     * Decodes one block made of a track number byte, 2 status bytes, a 2-byte big-endian length
     * and the data, and returns the index of the next block. Each block adds at least 5 bytes, and
     * on stop conditions it returns response.length, so the caller's loop always ends. Example: 01
     * 00 00 00 03 41 42 43 stores Track1Data from the three data bytes and returns the index plus
     * 8.
     */
    static int parseTrackBlock(byte[] response, int currIndex, EnumMap<DataKey, Object> rsp) {
        byte[] status = new byte[2];
        byte[] track;
        int topIndex;
        try {
            int len;
            final byte trackNum = response[currIndex];
            topIndex = currIndex + 1;
            System.arraycopy(response, topIndex, status, 0, 2);
            // if status is success (00, 00)
            boolean success = status[0] == 0x00 && status[1] == 0x00;
            // track data length
            topIndex += 2;
            len = (response[topIndex] & 0xFF) * 256 + (response[topIndex + 1] & 0xFF);
            topIndex += 2;
            // Only tracks 1 and 2 get a status entry; putTrackStatus ignores other track numbers.
            putTrackStatus(rsp, status, trackNum);
            // The bounds test keeps a length that claims more bytes than remain from being copied;
            // such a block falls to the else-if below.
            if (success && len > 0 && (topIndex + len <= response.length)) {
                track = new byte[len];
                System.arraycopy(response, topIndex, track, 0, len);
                switch (trackNum) {
                    case 0x01:
                        rsp.put(DataKey.Track1Data, HexUtils.toHex(track));
                        break;
                    case 0x02:
                        rsp.put(DataKey.Track2Data, HexUtils.toHex(track));
                        break;
                    case 0x03:
                        rsp.put(DataKey.Track3Data, HexUtils.toHex(track));
                        break;
                    case 0x04:
                        rsp.put(DataKey.VirtualTrackData, HexUtils.toHex(track));
                        break;
                    case 0x05:
                        rsp.put(DataKey.VirtualTrack5Data, HexUtils.toHex(track));
                        break;
                    case 0x06:
                        rsp.put(DataKey.T4, HexUtils.toHex(track));
                        break;
                    default:
                        // An unrecognised track number with valid data sets the index to the end,
                        // and the += len below pushes it further past, which also stops the
                        // caller's loop.
                        topIndex = response.length;
                        break;
                }
            } else if (trackNum < 0x01 || trackNum > 0x04) {
                // no more track data available
                return response.length;
            }
            topIndex += len;
        } catch (Exception e) {
            Log2.error("Parse track data", e);
            // Any exception, such as a header running past the end, also stops the caller's loop
            // by returning the full length.
            topIndex = response.length;
        }
        return topIndex;
    }

    /**
     * Plain search for the first full match. i1 is the last start position plus one, so a 10-byte
     * payload and a 3-byte token try positions 0 to 7; a token longer than the payload gives i1 ≤
     * 0 and -1.
     */
    private static int indexOfBytes(byte[] payload, byte[] startToken) {
        int i0 = 0;
        int i1 = payload.length - startToken.length + 1;
        for (int i = i0; i < i1; i++) {
            boolean found = true;
            for (int j = 0, n = startToken.length; j < n; j++) {
                if (payload[i + j] != startToken[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range bounds make the copy throw to the caller. Only the encoding exception is
     * caught, and UTF-8 is always available on the Java platform.
     */
    private static String readUtf8String(byte[] response, int startIndex, int len) {
        byte[] value = new byte[len];
        System.arraycopy(response, startIndex, value, 0, len);
        String result = "";
        try {
            result = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // result stays empty
        }
        return result;
    }

    /**
     * Fixed mode: a field gets a 2-byte length prefix only if its DataKey is proprietary or is
     * variable-length binary; all others are read at getMaxLength bytes.
     */
    private static EnumMap<DataKey, Object> parseFixedParams(List<DataKey> params, byte[] response) {
        return parseParams(params, response, false);
    }

    /**
     * Walks the reply from index 1 through params in list order, so that order must match the
     * reply exactly; one wrong width shifts every later field. Text formats are trimmed and
     * decoded as UTF-8, and other formats are kept as HexUtils.toHex output. Accepted
     * non-proprietary values are also appended to the EMVTLVData text.
     */
    private static EnumMap<DataKey, Object> parseParams(List<DataKey> params, byte[] response, boolean variableCheck) {
        EnumMap<DataKey, Object> pMap = new EnumMap<>(DataKey.class);
        StringBuilder tlvDataBuilder = new StringBuilder();

        try {
            if (params == null || params.size() == 0) {
                pMap.put(DataKey.ResponseCode, ResponseStatus.Error);
            }
            int currentIndex = 1;
            for (DataKey param : params) {
                int paramLen;
                Log2.debug("VellerelReader", "parsing param " + param.toString());
                if (variableCheck || param.isProprietary() || (param.isVariableLength() && param.getFormat() == DataFormat.BINARY)) {
                    // its a variable param
                    paramLen = (response[currentIndex] & 0xFF) << 8 | response[currentIndex + 1] & 0xFF;
                    currentIndex += 2;
                    // A length outside the key's min and max range is only logged; it is still
                    // used to read and skip the value. A zero length is exempt from the check.
                    if (paramLen != 0 && (paramLen < param.getMinLength() || paramLen > param.getMaxLength())) {
                        Log2.debug("VellerelReader", "param length is inconsistent");
                    } else {
                        Log2.debug("VellerelReader", "param variableLength:: " + paramLen);
                    }
                } else {
                    // get param length
                    paramLen = param.getMaxLength();
                    Log2.debug("VellerelReader", "param isFixedLength:: " + paramLen);
                }
                if (paramLen > 0) {
                    byte[] value = new byte[paramLen];
                    System.arraycopy(response, currentIndex, value, 0, paramLen);
                    String dataAsciiHex;
                    String result = "";
                    if (param.getFormat() == DataFormat.ALPHABETIC
                            || param.getFormat() == DataFormat.ALPHANUMERIC
                            || param.getFormat() == DataFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        // If trimBytes returns null, the map value stays "" while the TLV text
                        // uses the untrimmed bytes.
                        byte[] data = HexUtils.trimBytes(value);
                        if (data != null) {
                            result = StringUtils.sanitize(new String(data, "UTF-8"));
                            dataAsciiHex = HexUtils.toHex(data);
                        } else {
                            dataAsciiHex = HexUtils.toHex(value);
                        }
                    } else {
                        // For non-text formats, the same HexUtils.toHex text goes both into the
                        // map and into the TLV data.
                        dataAsciiHex = HexUtils.toHex(value);
                        result = dataAsciiHex;
                    }

                    Log2.debug("VellerelReader", "tag-" + param.toString() + "::length-" + result.length());

                    // This same check gates both the map entry and the TLV entry, so a rejected
                    // value appears in neither.
                    if (isValidParamValue(param, dataAsciiHex)) {
                        pMap.put(param, result);
                    }
                    // now move the currentIndex to the end of current param
                    currentIndex += paramLen;

                    // add to TLV Data
                    if (!param.isProprietary() && (isValidParamValue(param, dataAsciiHex))) {
                        String asciiHex =
                                paramLen > 0xFF ?
                                String.format("", param.getTag(), dataAsciiHex.length() / 2, dataAsciiHex)
                                : String.format("", param.getTag(), dataAsciiHex.length() / 2, dataAsciiHex);
                        tlvDataBuilder.append(asciiHex);
                    }
                } else {
                    // A zero-length field is stored as an empty string; only its 2-byte prefix was
                    // consumed, or nothing at all in fixed mode.
                    pMap.put(param, "");
                }
            }
            Log2.debug("VellerelReader", "input length" + response.length + " currIndex " + currentIndex);
        } catch (Exception e) {
            // The failure is ignored when every listed key except KSN and EncryptedTrack was
            // already parsed, so a reply cut short inside those trailing fields still counts as a
            // success.
            if (!hasAllParamsExceptEncryptedTrack(params, pMap)) {
                Log2.error(LOG_TAG, e);
                pMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                pMap.put(DataKey.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
        }

        // Encode EMVTLVData
        pMap.put(DataKey.EMVTLVData, tlvDataBuilder.toString());

        // Track keys can be among the parsed params, so card fields are derived from them here as
        // well.
        fillCardFieldsFromTracks(pMap);

        return pMap;
    }

    /**
     * Byte 0 gives the length and the following bytes are decoded as UTF-8: 03 41 42 43 gives
     * "ABC". Byte 0 is used as a signed value, so the layout covers lengths 0 to 127.
     */
    static EnumMap<DataKey, Object> parseLengthPrefixed(final byte[] response, final DataKey key) {
        final EnumMap<DataKey, Object> rs = new EnumMap<>(DataKey.class);
        final int len = response[0];
        final String value = readUtf8String(response, 1, len);
        rs.put(key, value);
        return rs;
    }

    /**
     * Parses the track 1, track 2 and track 2 equivalent strings. copyCardData fills only missing
     * keys, so track 2 takes priority, then track 1, then track 2 equivalent. The two virtual
     * track strings are then sliced by character position and passed through
     * DataConverter.hexToAscii.
     */
    private static void fillCardFieldsFromTracks(EnumMap<DataKey, Object> responseMap) {
        String track1String = responseMap.get(DataKey.Track1Data) != null ? responseMap.get(DataKey.Track1Data).toString() : null;
        Track1Data track1 = Track1Data.parse(track1String);

        String track2String = responseMap.get(DataKey.Track2Data) != null ? responseMap.get(DataKey.Track2Data).toString() : null;
        Track2Data track2 = Track2Data.parse(track2String);

        String track2EquivalentString = responseMap.get(DataKey.Track2EquivalentData) != null ? responseMap.get(DataKey.Track2EquivalentData).toString() : null;
        Track2EquivalentData track2Equivalent = Track2EquivalentData.parse(track2EquivalentString);

        String track5String = responseMap.containsKey(DataKey.VirtualTrack5Data) ? responseMap.get(DataKey.VirtualTrack5Data).toString() : null;
        String track4String = responseMap.containsKey(DataKey.T4) ? responseMap.get(DataKey.T4).toString() : null;

        // The parse methods can yield null, for example when a track key is absent, so each copy
        // is guarded.
        if (track2 != null) {
            copyCardData(track2, responseMap);
        }
        if (track1 != null) {
            copyCardData(track1, responseMap);
        }
        if (track2Equivalent != null) {
            copyCardData(track2Equivalent, responseMap);
        }

        if (track5String != null) {
            // Track 5 fills PAN, service code and name only when PAN is absent or empty.
            // Characters 0 to 11 give the PAN, 12 to 17 the service code, and the rest the name.
            if (!responseMap.containsKey(DataKey.PAN) || TextUtils.isEmpty((String) responseMap.get(DataKey.PAN))) {
                if (track5String.length() >= 12) {
                    String card = track5String.substring(0, 12);
                    responseMap.put(DataKey.PAN, DataConverter.hexToAscii(card));
                }
                if (track5String.length() >= 18) {
                    String service = track5String.substring(12, 18);
                    responseMap.put(DataKey.ServiceCode, DataConverter.hexToAscii(service));
                }
                if (track5String.length() > 18) {
                    String name = track5String.substring(18);
                    responseMap.put(DataKey.CardHolderName, DataConverter.hexToAscii(name));
                }
            }
        }
        // T4 writes unconditionally, so its values replace PAN digits, expiry, service code and
        // name taken from the other tracks. Characters 0 to 11 give the first 6 digits, 12 to 19
        // the last 4, 20 to 27 the expiry, 28 to 33 the service code, and the rest the name.
        if (track4String != null) {
            if (track4String.length() >= 12) {
                String fifth = track4String.substring(0, 12);
                responseMap.put(DataKey.First6PANDigits, DataConverter.hexToAscii(fifth));
            }
            if (track4String.length() >= 20) {
                String secondLast = track4String.substring(12, 20);
                responseMap.put(DataKey.Last4PANDigits, DataConverter.hexToAscii(secondLast));
            }
            if (track4String.length() >= 28) {
                String expDate = track4String.substring(20, 28);
                responseMap.put(DataKey.CardExpDate, DataConverter.hexToAscii(expDate));
            }
            if (track4String.length() >= 34) {
                String service = track4String.substring(28, 34);
                responseMap.put(DataKey.ServiceCode, DataConverter.hexToAscii(service));
            }
            if (track4String.length() > 34) {
                String name = track4String.substring(34);
                responseMap.put(DataKey.CardHolderName, DataConverter.hexToAscii(name));
            }
        }
    }

    /**
     * The status is stored through HexUtils.toHex under Track1Status or Track2Status; any other
     * track number returns without writing. parseTrackData passes one status byte and
     * parseTrackBlock passes two.
     */
    private static void putTrackStatus(final EnumMap<DataKey, Object> rsp, byte[] status, int track) {
        final String s = HexUtils.toHex(status);
        DataKey k = null;
        switch (track) {
            case 1:
                k = DataKey.Track1Status;
                break;
            case 2:
                k = DataKey.Track2Status;
                break;
            default:
                return;
        }
        rsp.put(k, s);
    }

    /**
     * Each field is copied only when its key is missing and the source value is non-empty. A key
     * that is already present, even with an empty value, is never overwritten, so the first source
     * to supply a field wins.
     */
    private static void copyCardData(CardData2 cardData, EnumMap<DataKey, Object> pMap) {
        if (!pMap.containsKey(DataKey.Last4PANDigits) && !TextUtils.isEmpty(cardData.getLast4Digits())) {
            pMap.put(DataKey.Last4PANDigits, cardData.getLast4Digits());
        }

        if (!pMap.containsKey(DataKey.PAN) && !TextUtils.isEmpty(cardData.getPan())) {
            pMap.put(DataKey.PAN, cardData.getPan());
        }

        if (!pMap.containsKey(DataKey.RedactedCardNumber) && !TextUtils.isEmpty(cardData.getRedactedCardNumber())) {
            pMap.put(DataKey.RedactedCardNumber, cardData.getRedactedCardNumber());
        }

        if (!pMap.containsKey(DataKey.CardHolderName) && !TextUtils.isEmpty(cardData.getCardHolderName())) {
            pMap.put(DataKey.CardHolderName, cardData.getCardHolderName());
        }

        if (!pMap.containsKey(DataKey.CardExpDate) && !TextUtils.isEmpty(cardData.getExpiryDate())) {
            pMap.put(DataKey.CardExpDate, cardData.getExpiryDate());
        }
    }

    /**
     * The character at index 21 of the slot text decides the classification, and case is ignored.
     */
    private static boolean isPinEntered(String response) {
        return (response.charAt(21) == 'P' || response.charAt(21) == 'p');
    }

    /**
     * True only when params contain both KSN and EncryptedTrack and every other listed key made it
     * into the map. Example: params [PAN, KSN, EncryptedTrack] with PAN parsed gives true.
     */
    private static boolean hasAllParamsExceptEncryptedTrack(final List<DataKey> params, final
    EnumMap<DataKey, Object> responseMap) {
        if (params.contains(DataKey.KSN) && params.contains(DataKey.EncryptedTrack)) {
            for (DataKey dataKey : params) {
                if (DataKey.KSN == dataKey
                        || DataKey.EncryptedTrack == dataKey) {
                    continue;
                }

                if (!responseMap.containsKey(dataKey)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only PANSequenceNumber is screened, by a regex match on its HexUtils.toHex text; every other
     * key is accepted.
     */
    private static boolean isValidParamValue(DataKey param, String value) {
        switch (param) {
            case PANSequenceNumber:
                return !value.matches("");
            default:
                return true;
        }
    }

    /**
     * Variable mode: every field, whatever its DataKey says, is read behind a 2-byte big-endian
     * length.
     */
    private static EnumMap<DataKey, Object> parseVariableParams(List<DataKey> params, byte[] response) {
        return parseParams(params, response, true);
    }

    /**
     * Byte 1 gives the entry count and entries start at byte 2. Each entry has a 1-byte id length,
     * the id bytes stored as HexUtils.toHex text, a 1-byte name length, the name in UTF-8, and one
     * index byte. An entry with a 7-byte id and a 4-byte name uses 1+7+1+4+1 = 14 bytes. A
     * truncated reply returns the entries read so far.
     */
    private static List<Aid> parseAidList(byte[] response) {
        List<Aid> result = new ArrayList<>();
        try {
            int aidCount = response[1] & 0xFF;
            int currIndex = 2;
            for (int i = 0; i < aidCount; i++) {
                // extract Length of application ID
                int len = response[currIndex] & 0xFF;
                currIndex += 1;
                // extract applicationID
                byte[] byteArray = new byte[len];
                System.arraycopy(response, currIndex, byteArray, 0, len);
                String applicationIDHex = HexUtils.toHex(byteArray);
                currIndex += len;

                //    extract Length of the Application name.
                len = response[currIndex] & 0xFF;
                currIndex += 1;
                // extract application name
                byteArray = new byte[len];
                System.arraycopy(response, currIndex, byteArray, 0, len);
                String applicationNameAscii = new String(byteArray, "UTF-8");
                currIndex += len;

                final String sIndex = String.format("", response[currIndex] & 0xFF);
                currIndex += 1;

                Aid aid = new Aid(applicationIDHex, sIndex, applicationNameAscii);
                result.add(aid);
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, e);
        }
        return result;
    }

    /**
     * The (byte) cast is needed because Java bytes are signed: 0xFF as an int is 255, which never
     * equals a byte, while (byte) 0xFF is -1. Any other first byte, or a null or empty reply,
     * yields Unknown.
     */
    static CardInsertionState parseInsertionState(byte[] response) {
        CardInsertionState s = CardInsertionState.Unknown;
        if (response != null && response.length > 0) {
            if (response[0] == 0x00) {
                s = CardInsertionState.FullyRemoved;
            } else if (response[0] == (byte) 0xFF) {
                s = CardInsertionState.FullyInserted;
            }
        }
        return s;
    }

    /**
     * Mirrors parseInsertionState, except that an unknown or missing state reads as not inserted.
     */
    static boolean isCardInserted(byte[] response) {
        if (response != null && response.length > 0) {

            if (response[0] == 0x00) {
                return false;
            } else if (response[0] == (byte) 0xFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replies shorter than 8 bytes give an empty map. Otherwise the status code at byte 5 is read:
     * 1 to 5 map to specific errors, and any other value adds only RawResponse, with no
     * ResponseCode.
     */
    static EnumMap<DataKey, Object> parseRsaOaepImportResponse(byte[] response) {
        EnumMap<DataKey, Object> EnumMap = new EnumMap<>(DataKey.class);
        if (response != null && response.length >= 8) {
            if (response[5] == 1) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (response[5] == 2) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepParentCertificateNotFound);
            } else if (response[5] == 3) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepValidationFailed);
            } else if (response[5] == 4) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepPrimaryKeyNotFound);
            } else if (response[5] == 5) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepEncyryptionKeyIdNotFound);
            }
            EnumMap.put(DataKey.RawResponse, HexUtils.toHex(response));
        }
        return EnumMap;
    }

    /**
     * Skips the subtype byte and calls parseTrackBlock until the index reaches the end. It then
     * searches the whole reply for the delimiter token and reads the encrypted trailer after it: a
     * 3-byte skip, a KSN length byte and KSN text, another 3-byte skip, then a short- or long-form
     * length and the encrypted bytes.
     */
    private static EnumMap<DataKey, Object> parseMagneticStripeData(final byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        try {
            int currIndex = 0;
            int len = response.length;

            // skip the response type byte
            currIndex += 1;
            // loop here, example, track1 track2 track3
            while (currIndex < len) {
                // parseTrackBlock always returns a larger index or response.length, so this loop
                // ends.
                currIndex = parseTrackBlock(response, currIndex, rsp);
            }
            byte[] delimiter = new byte[]{};
            int splitAt = indexOfBytes(response, delimiter);
            if (-1 != splitAt) {
                currIndex = splitAt + 3; // skip delim

                //  KSN length tag
                len = response[currIndex];
                currIndex += 1;
                byte[] byteArray = new byte[len];
                System.arraycopy(response, currIndex, byteArray, 0, len);
                currIndex += len;
                String ksnWithFlag = new String(byteArray, "UTF-8");

                // ksn field, truncate to 20 characters
                rsp.put(DataKey.KSN, ksnWithFlag.substring(0, 20));

                currIndex += 3; // skip tag
                // encrypted field length
                int dataLen = response[currIndex];
                currIndex += 1;

                // Same length rule as in parseEncryptedTrack: a first byte of 0x81 means one
                // length byte follows, and a byte below 0x80 is the length itself.
                if ((dataLen & 0x80) > 0) {
                    // long TL, mask off first bit & use lower order 7 bits to get number of bytes for length
                    dataLen = dataLen & 0x7f;

                    final byte[] lenBytes = new byte[dataLen];
                    System.arraycopy(response, currIndex, lenBytes, 0, dataLen);
                    dataLen = DataConverter.toInt(lenBytes);
                    currIndex += lenBytes.length;
                }

                final byte[] value = new byte[dataLen];
                System.arraycopy(response, currIndex, value, 0, dataLen);
                final String a = HexUtils.toHex(value);
                rsp.put(DataKey.EncryptedTrack, a);
            }
            // CardType is set and card fields are derived whether or not the delimiter was found.
            rsp.put(DataKey.CardType, CardType.MagneticStripe);
            fillCardFieldsFromTracks(rsp);
        } catch (Exception e) {
            Log2.error(LOG_TAG, e);
            rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
        }
        return rsp;
    }

    /**
     * Same framing as parseRsaOaepImportResponse, but only codes 1 to 4 are mapped, to key-status
     * errors.
     */
    static EnumMap<DataKey, Object> parseRsaOaepKeyStatus(byte[] response) {
        EnumMap<DataKey, Object> EnumMap = new EnumMap<>(DataKey.class);
        if (response != null && response.length >= 8) {
            if (response[5] == 1) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (response[5] == 2) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepKeyNotFound);
            } else if (response[5] == 3) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepKeyCurrentlyInUse);
            } else if (response[5] == 4) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }
            EnumMap.put(DataKey.RawResponse, HexUtils.toHex(response));
        }
        return EnumMap;
    }

    /**
     * Returns an empty map when the start token is absent. Otherwise it reads the length 3 bytes
     * past the token and stores the data through HexUtils.toHex as SwipedDataWKPAN. There is no
     * catch here, so parseEmvResponse's handler deals with any overrun.
     */
    private static EnumMap<DataKey, Object> parseSwipedDataWKPAN(final byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);

        int startAt = findStartMarker(response);
        if (-1 != startAt) {

            int currIndex = startAt + 3; // skip start marker

            // length
            int dataLen = response[currIndex];
            currIndex += 1;
            if ((dataLen & 0x80) > 0) {
                // long TL, mask off first bit & use lower order 7 bits to get number of bytes for length
                dataLen = dataLen & 0x7f;

                final byte[] lenBytes = new byte[dataLen];
                System.arraycopy(response, currIndex, lenBytes, 0, dataLen);
                dataLen = DataConverter.toInt(lenBytes);
                currIndex += lenBytes.length;
            }

            final byte[] value = new byte[dataLen];
            System.arraycopy(response, currIndex, value, 0, dataLen);
            final String a = HexUtils.toHex(value);
            rsp.put(DataKey.SwipedDataWKPAN, a);
        }
        return rsp;
    }

    /**
     * Same framing as the other RSA-OAEP parsers; codes 1 to 4 map to key-write errors, and
     * RawResponse is added for any reply of 8 bytes or more.
     */
    static EnumMap<DataKey, Object> parseRsaOaepKeyWriteResponse(byte[] response) {
        EnumMap<DataKey, Object> EnumMap = new EnumMap<>(DataKey.class);
        if (response != null && response.length >= 8) {
            if (response[5] == 1) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (response[5] == 2) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepKeyWithSameNameExists);
            } else if (response[5] == 3) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepSignatureCheckFailed);
            } else if (response[5] == 4) {
                EnumMap.put(DataKey.ResponseCode, ResponseStatus.Error);
                EnumMap.put(DataKey.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }
            EnumMap.put(DataKey.RawResponse, HexUtils.toHex(response));
        }
        return EnumMap;
    }

    /**
     * Seven 64-byte version fields sit at offsets 0 to 384, taking 448 bytes. Four sanitized
     * extended fields follow at 448 to 640, for 704 bytes in all. A reply of 448 bytes or fewer
     * returns CertificateFilesVersionInfoNotAvailable.
     */
    public static EnumMap<DataKey, Object> parseCertificateFilesInfo(byte[] response) {
        final EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);
        CertificateInfo.CertificateInfoBuilder builder = new CertificateInfo.CertificateInfoBuilder();

        try {
            boolean extendedFirmwareVersion = (response.length > 448);
            int numberOfBytes;
            String formattedResponse;
            int currentIndex;

            if (!extendedFirmwareVersion) {
                rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
                rsp.put(DataKey.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
                // Returns before any field is read, so no partial CertificateFilesVersionInfo is
                // produced for a short reply.
                return rsp;
            }

            numberOfBytes = 64;
            currentIndex = 0;
            formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
            builder = builder.rootCertificateVersion(formattedResponse);
            currentIndex += numberOfBytes;

            numberOfBytes = 64;
            formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
            builder = builder.rootKeyVersion(formattedResponse);
            currentIndex += numberOfBytes;

            numberOfBytes = 64;
            formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
            builder = builder.issuerCertificateVersion(formattedResponse);
            currentIndex += numberOfBytes;

            numberOfBytes = 64;
            formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
            builder = builder.issuerKeyVersion(formattedResponse);
            currentIndex += numberOfBytes;

            numberOfBytes = 64;
            formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
            builder = builder.intermediateCertificateVersion(formattedResponse);
            currentIndex += numberOfBytes;

            numberOfBytes = 64;
            formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
            builder = builder.intermediateKeyVersion(formattedResponse);
            currentIndex += numberOfBytes;

            numberOfBytes = 64;
            formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
            builder = builder.productionCertificateVersion(formattedResponse);
            currentIndex += numberOfBytes;

            if (extendedFirmwareVersion) {

                numberOfBytes = 64;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                builder = builder.extendedRootVersion(StringUtils.sanitize(formattedResponse));
                currentIndex += numberOfBytes;

                numberOfBytes = 64;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                builder = builder.extendedIssuerVersion(StringUtils.sanitize(formattedResponse));
                currentIndex += numberOfBytes;

                numberOfBytes = 64;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                builder = builder.extendedIntermediateVersion(StringUtils.sanitize(formattedResponse));
                currentIndex += numberOfBytes;

                numberOfBytes = 64;
                formattedResponse = HexUtils.readString(response, currentIndex, numberOfBytes);
                // The last field; currentIndex is not advanced after it.
                builder = builder.extendedProductionVersion(StringUtils.sanitize(formattedResponse));

            }

            rsp.put(DataKey.CertificateFilesVersionInfo, builder.build());

        } catch (Exception e) {
            // On failure CertificateFilesVersionInfo is missing and no ResponseCode is added.
            Log2.error(LOG_TAG, e);
        }

        return rsp;
    }

    /**
     * An empty array returns -1; any other array is decoded by DataConverter.toInt.
     */
    public static int parseBigEndianInt(byte[] response) {
        if (response.length == 0) {
            return -1;
        }
        return DataConverter.toInt(response);
    }

    public static Map<String, Object> parseLogConfig(byte[] response) {
        Map<String, Object> rs = new HashMap<>();
        // Any non-zero first byte counts as true.
        rs.put("logRemainingIndicatorKey", response[0] == 0x00 ? false : true);
        // The remaining bytes are decoded with the platform default charset, since no charset is
        // given.
        rs.put("logKey", new String(Arrays.copyOfRange(response, 1, response.length)));
        return rs;
    }

    /**
     * The reply holds 18 consecutive 4-byte counters at offsets 0 to 68, 72 bytes in all, each
     * decoded by DataConverter.toInt. A shorter reply keeps the counters read before the overrun
     * and then adds an error; a 40-byte reply yields the first 10 counters plus Error and
     * InvalidCommandResponse.
     */
    public static EnumMap<DataKey, Object> parseDeviceStatistics(byte[] response) {
        EnumMap<DataKey, Object> rsp = new EnumMap<>(DataKey.class);

        // One buffer is reused for every counter; each copy overwrites all four bytes before toInt
        // reads them.
        byte[] valueHex = new byte[4];
        try {
            int currentIndex = 0;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountPowerON, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountKeyHit, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountTotalSwipes, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountAudioJackInsertions, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountUSBEvent, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountBadSwipes, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountFallbackSwipes, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountChipInsertions, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountPowerOnFailForChipCards, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountAPDUFailForChipCards, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountRFWupa, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountClessActivateFail, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountClessAPDUFail, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountCharges, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountBluetoothConnectionsLost, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountOutOfBattery, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            rsp.put(DataKey.SystemCountCompleteCharge, DataConverter.toInt(valueHex));
            currentIndex += valueHex.length;

            System.arraycopy(response, currentIndex, valueHex, 0, valueHex.length);
            // The last counter; currentIndex is not advanced, and any bytes after offset 72 are
            // ignored.
            rsp.put(DataKey.SystemCountCommands, DataConverter.toInt(valueHex));
        } catch (Exception e) {
            Log2.error("parseDeviceStatistics", e);
            rsp.put(DataKey.ResponseCode, ResponseStatus.Error);
            rsp.put(DataKey.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        return rsp;
    }

}

/*
 * Gives each data key its frame properties. Frame keys pass a hex tag, a format, minimum and
 * maximum lengths, a proprietary flag and a variable-length flag to the full constructor.
 * Host-side keys go through the no-argument constructor, which leaves them without a tag. fromTag
 * looks up a key from a tag string, and getTagId gives a key's numeric tag; a key without a tag is
 * never found by fromTag.
 */
package types;

/**
 * Keys of reader data. Keys that travel in frames carry their tag, format and length limits;
 * DOL lists send {@link #getLength()} and replies are read with {@link #getMaxLength()}, which are
 * the same value, so reader and parser agree.
 */
public enum DataKey {
  // EMV data elements (standard tags)
  ApplicationIdentifier("4F", DataFormat.BINARY, 5, 16, false, true),
  /**
   * In every entry, min equals max exactly where the variable-length flag is false. For example,
   * AuthorizationCode is fixed at 6, while PAN ranges from 6 to 10.
   */
  AuthorizationCode("89", DataFormat.ALPHANUMERIC, 6, 6, false, false),
  AuthorizationResponseCode("8A", DataFormat.ALPHANUMERIC, 2, 2, false, false),
  PAN("5A", DataFormat.BINARY, 6, 10, false, true),
  CardHolderName("5F20", DataFormat.ALPHANUMERIC_SPECIALCHARACTERS, 2, 26, false, true),
  CardExpDate("5F24", DataFormat.BINARY, 3, 3, false, false),
  ServiceCode("5F30", DataFormat.BINARY, 2, 2, false, false),
  PANSequenceNumber("5F34", DataFormat.BINARY, 1, 1, false, false),
  Track2EquivalentData("57", DataFormat.BINARY, 1, 19, false, true),
  TerminalCapabilities("9F33", DataFormat.BINARY, 3, 3, false, false),
  InterfaceDeviceSerialNumber("9F1E", DataFormat.ALPHANUMERIC, 8, 8, false, false),
  AmountAuthorized("9F02", DataFormat.BINARY, 6, 6, false, false),
  TransactionType("9C", DataFormat.BINARY, 1, 1, false, false),
  TransactionCurrencyCode("5F2A", DataFormat.BINARY, 2, 2, false, false),
  TransactionDate("9A", DataFormat.BINARY, 3, 3, false, false),
  ApplicationCryptogram("9F26", DataFormat.BINARY, 8, 8, false, false),
  CryptogramInformationData("9F27", DataFormat.BINARY, 1, 1, false, false),
  TerminalVerificationResults("95", DataFormat.BINARY, 5, 5, false, false),
  CVMResults("9F34", DataFormat.BINARY, 3, 3, false, false),
  ApplicationTransactionCounter("9F36", DataFormat.BINARY, 2, 2, false, false),
  UnpredictableNumber("9F37", DataFormat.BINARY, 4, 4, false, false),
  // proprietary data elements
  ResultofOnlineProcess("DFEE1B", DataFormat.BINARY, 1, 1, true, false),
  /**
   * Proprietary tags are three bytes of hex, so getTagId gives large values; for example, DFEE12
   * parses to 14,675,474.
   */
  KSN("DFEE12", DataFormat.ALPHANUMERIC, 10, 24, true, true),
  EncryptedTrack("DFEE23", DataFormat.BINARY, 1, 512, true, true),
  RoamEncryptedEMVdata("DFEE26", DataFormat.BINARY, 1, 1024, true, true),
  ManuallyEnteredPAN("DFEE27", DataFormat.ALPHANUMERIC, 12, 19, true, true),
  ManuallyEnteredExpiryDate("DFEE28", DataFormat.ALPHANUMERIC, 4, 4, true, false),
  // host-side keys (never in a frame)
  P2Field, Command, ResponseCode, ErrorCode, ErrorDetails, ResponseType, CardType, FormatID,
  /**
   * The no-argument constructor gives host-side keys a null tag, BINARY format and lengths of 0,
   * so getLength reports 0 for them.
   */
  ListOfApplicationIdentifiers, EMVTLVData, PackedEncryptedTrack, PartialTrackData,
  SwipedDataWKPAN, FirmwareVersion, KeyMappingInfo, CaptureKeyPress, EncryptedIsoPinBlock, MACData,
  Track1Data, Track2Data, Track3Data, VirtualTrackData, VirtualTrack5Data, T4, Track1Status,
  Track2Status, ReaderVersion, ReaderVersionInfo, CertificateFilesVersionInfo, RawResponse,
  Last4PANDigits, First6PANDigits, RedactedCardNumber,
  SystemCountPowerON, SystemCountKeyHit, SystemCountTotalSwipes, SystemCountAudioJackInsertions,
  SystemCountUSBEvent, SystemCountBadSwipes, SystemCountFallbackSwipes, SystemCountChipInsertions,
  SystemCountPowerOnFailForChipCards, SystemCountAPDUFailForChipCards, SystemCountRFWupa,
  SystemCountClessActivateFail, SystemCountClessAPDUFail, SystemCountCharges,
  SystemCountBluetoothConnectionsLost, SystemCountOutOfBattery, SystemCountCompleteCharge,
  SystemCountCommands;

  private final String tag;
  private final DataFormat format;
  private final int minLength;
  private final int maxLength;
  /**
   * True for the DFEE tags and false for the standard EMV tags and the host-side keys.
   */
  private final boolean proprietary;
  private final boolean variableLength;

  DataKey() {
    this(null, DataFormat.BINARY, 0, 0, false, false);
  }

  DataKey(String tag, DataFormat format, int minLength, int maxLength, boolean proprietary,
      boolean variableLength) {
    this.tag = tag;
    this.format = format;
    this.minLength = minLength;
    this.maxLength = maxLength;
    this.proprietary = proprietary;
    this.variableLength = variableLength;
  }

  /** Hex tag put into frames; null for host-side keys. */
  public String getTag() {
    return tag;
  }

  /** Numeric value of the tag; -1 for host-side keys. */
  public int getTagId() {
    // Parses the tag as hex: "9F02" gives 40706, and the one-byte tag "5A" gives 90.
    return tag == null ? -1 : Integer.parseInt(tag, 16);
  }

  /** Length announced in a DOL list. */
  public int getLength() {
    // Reports the maximum, so a variable-length key announces its upper bound; for example, PAN
    // announces 10 and EncryptedTrack 512.
    return maxLength;
  }

  public int getMinLength() {
    return minLength;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public boolean isProprietary() {
    return proprietary;
  }

  public boolean isVariableLength() {
    return variableLength;
  }

  public DataFormat getFormat() {
    return format;
  }

  /** The key whose tag this is, or null. */
  public static DataKey fromTag(String tag) {
    // Scans every constant in declaration order and compares ignoring case, so "9f02" finds
    // AmountAuthorized. A null argument matches nothing because equalsIgnoreCase(null) is false,
    // and the null-tag check skips host-side keys.
    for (DataKey key : values()) {
      if (key.tag != null && key.tag.equalsIgnoreCase(tag)) {
        return key;
      }
    }
    return null;
  }
}

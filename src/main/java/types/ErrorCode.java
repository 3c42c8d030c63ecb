package types;

/**
 * Reader errors. Codes of the vendor link library map through {@link #fromCode(int)}; status words
 * of a reader reply map through {@link #fromStatusWord(String)}.
 */
public enum ErrorCode {
  // vendor link codes
  CANCEL_EXCHANGE_SUCCESS(30, null),
  BLUETOOTH_CHANNEL_DISCONNECTED(20, null),
  AUDIO_STREAM_INTERRUPTED(10, null),
  MEDIA_SERVICE_TERMINATED_OR_RESTARTED(11, null),
  AUDIO_PLAYED_BY_ANOTHER_APPLICATION(12, null),
  DEVICE_NOT_DETECTED(8, null),
  DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(15, null),
  // reader status words
  InvalidParameters(0, "6700"),
  NOT_SUPPORTED_BY_READER(0, "6D00"),
  InvalidCommandResponse(0, "6A80"),
  CardExpired(0, "63E1"),
  CardNotYetValid(0, "63E2"),
  RSAKeyNotFound(0, "63E3"),
  CardReaderBusy(0, "6986"),
  ReaderTimeout(0, "63F0"),
  ReaderGeneralError(0, "6F00"),
  // host side
  CardReaderNotConnected,
  ReaderNotInitialized,
  ReaderInterrupted,
  TRACK_READ_ERROR,
  CertificateFilesVersionInfoNotAvailable,
  RsaOaepInvalidRequest,
  RsaOaepParentCertificateNotFound,
  RsaOaepValidationFailed,
  RsaOaepPrimaryKeyNotFound,
  RsaOaepEncyryptionKeyIdNotFound,
  RsaOaepKeyNotFound,
  RsaOaepKeyCurrentlyInUse,
  RsaOaepFileSystemFailure,
  RsaOaepKeyWithSameNameExists,
  RsaOaepSignatureCheckFailed,
  ERROR_READING_KSN,
  ERROR_READING_VERSION,
  G4X_DECODE_SWIPE_FAIL,
  G4X_DECODE_TAP_FAIL,
  G4X_DECODE_CRC_ERROR,
  G4X_DECODE_COMM_ERROR,
  G4X_DECODE_CARD_NOT_SUPPORTED,
  G4x_DECODE_UNKNOWN_ERROR;

  private final int code;
  private final String statusWord;

  ErrorCode() {
    this(0, null);
  }

  ErrorCode(int code, String statusWord) {
    this.code = code;
    this.statusWord = statusWord;
  }

  public int getCode() {
    return code;
  }

  public String getStatusWord() {
    return statusWord;
  }

  /** A vendor link code; any other code is a general reader error. */
  public static ErrorCode fromCode(int code) {
    for (ErrorCode e : values()) {
      if (e.code != 0 && e.code == code) {
        return e;
      }
    }
    return ReaderGeneralError;
  }

  /** A reply's status word; any other word is a general reader error. */
  public static ErrorCode fromStatusWord(String statusWord) {
    for (ErrorCode e : values()) {
      if (e.statusWord != null && e.statusWord.equalsIgnoreCase(statusWord)) {
        return e;
      }
    }
    return ReaderGeneralError;
  }
}

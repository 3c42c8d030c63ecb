package types;

/**
 * Why a terminal connection failed; controllers always pass one (never null).
 */
public enum ConnectionError {
    BT_READER_ALREADY_PAIRED, CONNECTION_FAILED, DEVICE_ERROR
}

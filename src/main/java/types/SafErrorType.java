package types;

/**
 * Kinds of store-and-forward errors (logged only).
 */
public enum SafErrorType {
    INVALID_DATA, NOT_INITIALIZED
}

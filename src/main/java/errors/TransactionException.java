package errors;

/**
 * TransactionManager could not be set up.
 */
public class TransactionException extends Exception {
    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(Exception cause, String message) {
        super(message, cause);
    }
}

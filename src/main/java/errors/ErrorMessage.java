package errors;

/**
 * An error reported to the app; TransactionManager makes them anonymously.
 */
public interface ErrorMessage {
    String getMessage();
}

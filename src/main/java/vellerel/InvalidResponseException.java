package vellerel;

/**
 * Signal that an invalid response received.
 *
 */
final class InvalidResponseException extends Exception {

    /**
     * Creates a new InvalidResponseException with the given detail.
     *
     * @param detail the detail description of the error.
     */
    InvalidResponseException(String detail) {
        // Package-private, so only classes in vellerel can throw this.
        super(detail);
    }
}

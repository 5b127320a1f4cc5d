package ru.ip.server.exception;

/**
 * Unchecked, like every ServerException: raised when input or data breaks a rule the user can fix.
 * REST controllers that tell errors apart answer it with 400 (Bad Request).
 */
public class ValidationException extends ServerException {

    /**
     * The serialVersionUID is fixed, because exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    /**
     * The cause is kept, so the underlying failure shows in the log.
     */
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package ru.ip.server.exception;

/**
 * Unchecked, like every ServerException: the requested object does not exist. The v2 REST
 * controllers answer it with 404 (Not Found).
 */
public class NotFoundException extends ServerException {

    /**
     * The serialVersionUID is fixed, because exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Without a message the caller gets only the exception type.
     */
    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * An unchecked ServerException subtype for access failures; each constructor only forwards its
 * arguments to the matching ServerException constructor.
 */
package ru.ip.server.exception;

public class AccessException extends ServerException {
    private static final long serialVersionUID = 1L;

    public AccessException() {
        super();
    }

    public AccessException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public AccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccessException(String message) {
        super(message);
    }

    public AccessException(Throwable cause) {
        super(cause);
    }
}

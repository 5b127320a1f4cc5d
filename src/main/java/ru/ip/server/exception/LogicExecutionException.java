/*
 * A checked exception that extends Exception directly rather than ServerException, so callers must
 * catch or declare it; its constructors only pass their arguments to Exception.
 */
package ru.ip.server.exception;

public class LogicExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public LogicExecutionException() {
        super();
    }

    public LogicExecutionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public LogicExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogicExecutionException(String message) {
        super(message);
    }

    public LogicExecutionException(Throwable cause) {
        super(cause);
    }

}

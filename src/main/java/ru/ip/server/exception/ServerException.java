/*
 * The unchecked base exception for server errors. Static helpers turn any Throwable into a
 * ServerException and hand back one that already is one unchanged. printStackTrace goes to a
 * filtered printer.
 */
package ru.ip.server.exception;

import ru.ip.server.utils.ExceptionUtils;

public class ServerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServerException(String exceptionString) {
        super(exceptionString);
    }

    public ServerException(String exceptionString, Exception e) {
        super(exceptionString, e);
   }

    public ServerException(Exception e) {
        super(e);
    }

    public ServerException() {
        super();
    }

    public ServerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerException(Throwable cause) {
        super(cause);
    }

    public static ServerException wrap2ServerException(Throwable e) {
        // NotFoundException is cast and returned as a ServerException, so it is returned unchanged
        // like any other ServerException.
        if (e instanceof NotFoundException) {
            return (NotFoundException) e;
        }

        if (e instanceof ServerException) {
            return (ServerException) e;
        }

        // The search goes one cause deeper on each call, so a RuntimeException that wraps a
        // ServerException returns that inner ServerException.
        if (e.getCause() instanceof ServerException) {
            return wrap2ServerException(e.getCause());
        }

        // Otherwise e becomes the cause of a new wrapper, which takes its message from e as
        // RuntimeException(Throwable) does.
        return new ServerException(e);
    }

    public static ServerException wrap2ServerException(String message, Throwable e) {
        // message is used only when a new wrapper is made; when e or its direct cause is a
        // ServerException, message is dropped.
        if (e instanceof ServerException
        || e.getCause() instanceof ServerException) {
            return ServerException.wrap2ServerException(e);
        }
        return new ServerException(message, e);

    }

    @Override
    public void printStackTrace() {
        // Only the no-argument printStackTrace goes to ExceptionUtils.printFilteredStackTrace; the
        // overloads that take a stream are not overridden.
        ExceptionUtils.printFilteredStackTrace(this);
    }
}

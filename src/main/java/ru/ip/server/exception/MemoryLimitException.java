/*
 * A ServerException subtype that carries only a message string.
 */
package ru.ip.server.exception;

public class MemoryLimitException extends ServerException {
    private static final long serialVersionUID = 1164922877136585716L;
    public MemoryLimitException(String exceptionString) {
       super(exceptionString);
    }
}

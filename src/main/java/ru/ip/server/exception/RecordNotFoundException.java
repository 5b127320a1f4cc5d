package ru.ip.server.exception;

/**
 * A table has no record for the given id or short name; a NotFoundException, so REST answers 404.
 */
public class RecordNotFoundException extends NotFoundException {

    /**
     * The serialVersionUID is fixed, because exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    public RecordNotFoundException() {
        super();
    }

    /**
     * The message should name the table and the id or short name that was not found.
     */
    public RecordNotFoundException(String message) {
        super(message);
    }
}

/*
 * A validation failure built from a user name and two update times. The constructor formats them
 * into a localized message and keeps all three for callers to read through getters.
 */
package ru.ip.server.exception;

import java.sql.Timestamp;
import java.util.Objects;

import ru.ip.server.localization.LocalizationService;

public final class UpdatedBeforeReadException extends ValidationException {

    private static final long serialVersionUID = 1L;
    private static final String VALIDATION_ERROR_MESSAGE_KEY = "UpdatedBeforeReadException.validationMessage";

    private final String userName;
    private final Timestamp crrUpdatedTime;
    /**
     * Holds the oldUpdatedTime constructor argument.
     */
    private final Timestamp oldUpdatedTie;

    public UpdatedBeforeReadException(final String userName, final Timestamp crrUpdatedTime, final Timestamp oldUpdatedTime) {
        super(buildUpdatedBeforeReadExceptionMessage(userName, crrUpdatedTime, oldUpdatedTime));
        this.userName = userName;
        oldUpdatedTie = oldUpdatedTime;
        this.crrUpdatedTime = crrUpdatedTime;
    }

    public String getUserName() {
        return userName;
    }

    public Timestamp getCrrUpdatedTime() {
        return crrUpdatedTime;
    }

    public Timestamp getOldUpdatedTie() {
        return oldUpdatedTie;
    }

    private static String buildUpdatedBeforeReadExceptionMessage(final String userName, final Timestamp crrUpdatedTime, final Timestamp oldUpdatedTime) {
        // The arguments go in the order userName, oldUpdatedTime, crrUpdatedTime, which differs
        // from the constructor's order. A null crrUpdatedTime is replaced by a fixed
        // Russian-language text literal.
        return LocalizationService
                                  .getInstance()
                                  .getLocalizedSystemMessage(VALIDATION_ERROR_MESSAGE_KEY, userName, oldUpdatedTime, Objects.nonNull(crrUpdatedTime)
                                                                               ? crrUpdatedTime
                                                                               : "Не задана");
    }
}

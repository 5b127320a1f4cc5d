/*
 * A ServerException whose message is a system message code, with optional format arguments,
 * resolved through LocalizationService when the exception is built.
 */
package ru.ip.server.exception;

import ru.ip.server.localization.LocalizationService;

public class LocalizedServerException extends ServerException {
    public LocalizedServerException(String messageCode, Object... args) {
        super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode, args));
    }

    public LocalizedServerException(String messageCode) {
        super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode));
    }
}

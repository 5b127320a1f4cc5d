/*
 * Immutable pair of a generated validation script and its message text, both set once through the
 * package-private constructor.
 */
package ru.ip.server.logic.rule.date_validation;

public class DateValidationDTO {
    private final String script;
    private final String message;

    DateValidationDTO(final String script,
                      final String message) {
        this.script = script;
        this.message = message;
    }

    public String getScript() {
        return script;
    }

    public String getMessage() {
        return message;
    }
}

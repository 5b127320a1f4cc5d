/*
 * Picks the field-type validator for an entity source: tables get TableEntityTypeValidator,
 * queries get QueryEntityTypeValidator, and any other value, null included, raises
 * NotImplementedException.
 */
package ru.ip.server.logic.system.entitytype;

import org.apache.commons.lang3.NotImplementedException;

import ru.ip.server.datasource.SourceType;

public class EntityTypeValidatorFactory {
    /**
     * The private constructor leaves the static getValidator as the only entry point.
     */
    private EntityTypeValidatorFactory() {
    }

    public static EntityTypeValidator getValidator(SourceType sourceType) {
        if (sourceType == SourceType.TABLE) {
            return new TableEntityTypeValidator();
        } else if (sourceType == SourceType.QUERY) {
            return new QueryEntityTypeValidator();
        } else {
            throw new NotImplementedException("Unknown SourceType " + sourceType);
        }
    }
}

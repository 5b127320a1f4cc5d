/*
 * A validation failure that lists mandatory fields left empty. The constructor builds a localized
 * message by looking up each field name's display name in the cached description of the given
 * table. It also keeps the raw names as payload, together with a title and a prefix, for callers
 * to read.
 */
package ru.ip.server.exception;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.localization.LocalizationService;

public final class MandatoryFieldsException extends ValidationException {

    private static final long serialVersionUID = 1L;
    private static final String VALIDATION_ERROR_MESSAGE_OF_EXISTED_FIELDS = "MandatoryFieldsException.validationErrorMessageOfExistedFields";

    private final List<String> payload;
    private final String title;
    private final String prefix;

    /**
     * tableName must be known to CacheManager and every name must be a field of that table; a name
     * missing from fieldList makes get return null, and the getDisplayName call then fails while
     * the exception is being built.
     */
    public MandatoryFieldsException(List<String> emptyMandatoryFieldNames, final String title, final String prefix, final String tableName, final String ruleSignature) {
        super(buildMandatoryFieldsValidationExceptionMessage(emptyMandatoryFieldNames, tableName, ruleSignature));
        // The caller's list itself is stored, so later changes to that list show through
        // getPayload.
        payload = emptyMandatoryFieldNames;
        this.title = title;
        this.prefix = prefix;
    }

    public List<String> getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    public String getPrefix() {
        return prefix;
    }

    private static String buildMandatoryFieldsValidationExceptionMessage(final List<String> emptyMandatoryFieldNames, final String tableName, final String ruleSignature) {
        final Map<String, EntityField> fieldList = CacheManager
                                                                 .getInstance()
                                                                 .getEntityDescription(tableName)
                                                                 .getFieldList();
        // The joined display names are the first message argument and ruleSignature the second;
        // names NAME and PHONE with display names Name and Phone give "Name, Phone".
        return LocalizationService
                                  .getInstance()
                                  .getLocalizedSystemMessage(VALIDATION_ERROR_MESSAGE_OF_EXISTED_FIELDS, emptyMandatoryFieldNames
                                                                              .stream()
                                                                              .map(name -> fieldList
                                                                                                               .get(name)
                                                                                                               .getDisplayName())
                                                                              .collect(Collectors
                                                                                                .joining(", ")), ruleSignature);
    }
}

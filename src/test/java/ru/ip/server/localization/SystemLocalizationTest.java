/*
 * Checks the bundled message table against the argument counts its callers use. For each key and
 * for both the ru and en texts, it formats the template with as many distinct numbers as the key's
 * row index and requires every number to appear in the result. A missing key or language fails
 * with the key and language named. Too many placeholders make String.format throw, and too few
 * leave a number out. Keys read with no arguments must come back unchanged by formatting.
 */
package ru.ip.server.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.Test;

/**
 * The bundled system messages: every key the server reads, in both languages, takes the number of
 * arguments its callers pass (row i holds the keys read with i arguments).
 */
public class SystemLocalizationTest {
    /**
     * The row index is the argument count, so a key in row 2 is formatted with 1000 and 1001.
     * Adding a placeholder to a template means moving its key to the next row, and a key listed in
     * no row is not checked at all.
     */
    private static final String[][] KEYS_BY_ARG_COUNT = {
            {"AuthService.invalidLoginOrPassword", "AuthService.accessExpired", "AuthService.passwordExpired", "AuthService.userWithoutRole",
                    "LicenseException.LIMIT_EXCEEDED", "LicenseException.LICENSE_EXPIRED", "LicenseException.LICENSE_NOT_FOUND", "LicenseException.ROLE_LICENSE_NOT_FOUND",
                    "ValidationUtils.validateEntityField.fieldFormatRequired", "ValidationUtils.validateEntityField.searchFieldFormatRequired",
                    "EntityConstraintSystemLogic.deletedIndex", "ClassLibrarySystemLogic.validateName", "UnloadImportEngine.clusterCacheSyncDisabled",
                    "UnloadImportEngine.clusterCacheSyncEnabled", "UserRestService.notFound", "UserRestService.passwordRestoreEmailSent",
                    "UserRestService.newPasswordRequired", "UserRestService.oldPasswordRequired", "UserRestService.confirmationCodeRequired",
                    "UserRestService.passwordChanged", "SecurityUtils.userNotRegistered", "SecurityUtils.userPermanentlyLocked", "UserUtils.incorrectEmailAddress",
                    "UserUtils.emailAlreadyRegistered", "payment.fillWorkspace", "payment.fillWorkspaceAndMonths", "payment.fillWorkspaceAndUsers",
                    "payment.checkPersonalAccount", "payment.wrongPayerFormat", "payment.wrongPaymentFormat", "payment.wrongInvoice", "payment.fillLegalFields",
                    "NewsDTO.emptyFieldValue", "NewsDTO.unknownUser", "NewsDTO.systemUser", "SQLExceptionUtils.cancelledQuery",
                    "SAASUtils.validateSaasLicenseLimits.maxPortalUsersExceeded", "SAASUtils.validateSaasLicenseLimits.maxBaseUsersExceeded",
                    "HistoryEngine.recordAdded", "HistoryEngine.recordDeleted", "ITSM_BASE", "ITSM_ADVANCED", "UNKNOWN",
                    "EntityFieldMappingSystemLogic.beforeSave.workspace_mismatch", "WorkspaceUserSystemLogic.emptyEmail", "ConditionDateType.current",
                    "ConditionType.before", "ConditionType.beforeOrEquals", "ConditionType.equals", "ConditionType.notEquals", "ConditionType.afterOrEquals",
                    "ConditionType.after", "PeriodActionType.plus", "PeriodActionType.subtract", "PeriodUnitType.seconds", "PeriodUnitType.minutes",
                    "PeriodUnitType.hours", "PeriodUnitType.days", "PeriodUnitType.months", "PeriodUnitType.years"},
            {"AccessException.canCreate", "AccessGroup.notFound", "InternalLogicEngine.processUpdate.success", "InternalLogicEngine.processDelete.success",
                    "ValidationUtils.checkFieldEmpty", "SQLExceptionUtils.normalizeConstraintViolationException.notNullValidation",
                    "EntityAccessMapSystemLogic.NO_ENTITY_OBJECT", "SQLExceptionUtils.sqlGrammarException", "payment.workspaceNotFound", "Display.notFound",
                    "Dashboard.notFound", "EntityButtonSystemLogic.validationRowListRecordMessage", "UnloadImportEngine.successSqlExec",
                    "SQLExceptionUtils.USER_UNIQUE_EMAIL", "SQLExceptionUtils.USER_UNIQUE_LOGIN", "SQLExceptionUtils.noDialectMappingForJdbcType_1111",
                    "EntityTypeUtils.oldViewHasBeenRemoved", "EntityTypeUtils.parametrizedQueryViewGenerationNotAllowed",
                    "EntityTypeUtils.parametrizedQueryPKFieldValidationMessage", "EntityTypeUtils.notAllowedDataBaseRecord",
                    "SAASUtils.validateInvitationEmail.userAlreadyRegistered", "UnloadImportEngine.UNSUPPORTED_TABLE", "UnloadImportEngine.EMPTY_RECONCILIATION_FIELDS",
                    "ValidationUtils.validateDisplaySettings.hierarchy_field_not_lookup", "ValidationUtils.validateDisplaySettings.hierarchy_field_bad_reference_table",
                    "ValidationUtils.validateDisplaySettings.hierarchy_field_bad_reference_field", "WorkspaceSystemLogic.baseUserCountDowngrade.userLimitExceeded",
                    "EntityType.not_found_by_id", "WorkspaceUserSystemLogic.duplicateEmail", "DisplayUtils.isDefaultViewTypeValidationMessage",
                    "SecurityUtils.userTemporarilyLocked", "MinMAxFieldFormatValidatorEnum.recordIsEmpty", "DateValidationScriptBuilder.fieldValidationMessage",
                    "ConditionDateType.value", "ConditionDateType.field"},
            {"AccessException.canUpdate", "AccessException.canDelete", "InternalLogicEngine.processCreate.success", "AccessGroup.calculationException",
                    "ValidationUtils.validateEntityField.field_self_reference", "ValidationUtils.validateEntityField.field_self_reference_search_ff",
                    "FieldFormatSystemLogic.noUniqueConstraintForLookupField", "EntityAccessMapSystemLogic.NO_ENTITY_OBJECT_BY_KEY_VALUE",
                    "Common.recordNotFoundInTable", "Common.recordIdNotFoundInTable", "SQLExceptionUtils.sqlGrammarExceptionExplained",
                    "UnloadImportEngine.importStarted", "UnloadImportEngine.failedSqlExec", "UnloadImportEngine.importFinished", "Display.notFoundInWorkspace",
                    "FieldFormatRestController.noSuchFieldException", "FieldFormatRestController.distinctDataExceptionMessage", "Menu.tokenException",
                    "Workflow.transitionNotFound", "SQLExceptionUtils.INVALID_MAP_SIZE", "QueryBuilder.skipNotExitedArrowField",
                    "MandatoryFieldsException.validationErrorMessageOfExistedFields", "UnloadImportEngine.recordNoFoundByReconciliationKey",
                    "ValidationUtils.validateDisplaySettings.hierarchy_field_not_found", "ValidationUtils.common.start_more_than_finish",
                    "CopyUtils.exportDataCopySuccess", "WidgetType.digitsFromPatternValueValidationMessage", "EntityTypeUtils.queryPrimaryKeyHasDuplicatedValues",
                    "MinMAxFieldFormatValidatorEnum.notAllowedEntityType"},
            {"EntityAccessMapSystemLogic.RECALCULATED_OBJECT_KEY_MESSAGE", "UpdatedBeforeReadException.validationMessage", "NewsDTO.fieldValueChanged",
                    "SQLExceptionUtils.TOO_LONG_VARCHAR_FIELDS_PART", "EntityTypeUtils.queryEntityTypePKFieldHasChangedAndThereAreFieldFormatsWithAnotherPKField",
                    "UnloadImportEngine.recordNoFoundByReconciliationQuery", "FieldFormatSystemLogic.nonUniqueValuesForLookupField",
                    "WorkspaceSystemLogic.tariffDowngrade.userLimitExceeded", "WorkspaceSystemLogic.baseUserCountDowngrade.userPortalLimitExceeded",
                    "CalendarEngine.plusTooManyLoops", "CalendarEngine.minusTooManyLoops", "CalendarEngine.deltaTooManyLoops",
                    "DateValidationScriptBuilder.messagePattern", "DateValidationScriptBuilder.consistencyValidationMessage"},
            {"DeleteStrategy.validationMessage", "EntityConstraintUtils.fieldWithNonUniqueValues", "UnloadImportEngine.OVERALL_IMPORT_RESULTS",
                    "WorkflowEngine.illegalTransition", "FieldFormatSystemLogic.validateAutocompleteTreeFieldFormatMessage",
                    "DisplaySystemLogic.setDefaultKeyValueMessage", "MinMAxFieldFormatValidatorEnum.invalidValueInField"},
            {"RecordCoupledData.buildMessage", "ValidationUtils.validateEntityField.fieldFormatTypeMismatch",
                    "ValidationUtils.validateEntityField.searchFieldFormatTypeMismatch", "MinMAxFieldFormatValidatorEnum.valuesAreTheSame",
                    "MinMAxFieldFormatValidatorEnum.minIsBiggerThanMax"},
            {"UnloadImportEngine.TABLE_IMPORT_RESULTS"}};

    @Test
    public void everyKeyInBothLanguagesTakesItsCallersArguments() {
        // Nested map from message key to language code to template text, taken from the holder's
        // single instance.
        Map<String, Map<String, String>> messages = SystemLocalizationHolder.getInstance().getMessages();
        // count runs from 0 to 6, one pass per row. The arguments are built once per pass, so
        // every key of that row gets the same values.
        for (int count = 0; count < KEYS_BY_ARG_COUNT.length; count++) {
            // Numbers fit both %s and %d; each must show up once formatted.
            Object[] args = IntStream.range(0, count).mapToObj(i -> 1000 + i).toArray();
            for (String key : KEYS_BY_ARG_COUNT[count]) {
                // Both languages are required for each key; any other language in the map is
                // neither required nor checked.
                for (String language : new String[]{"ru", "en"}) {
                    // getOrDefault turns an absent key into an empty map, so both a missing key
                    // and a missing language give null here. The next assertion then fails with
                    // the key and language in its message instead of a NullPointerException.
                    String template = messages.getOrDefault(key, Collections.emptyMap()).get(language);
                    assertNotNull(key + " " + language, template);
                    // A template with more specifiers than arguments throws
                    // MissingFormatArgumentException, which fails the test as an error.
                    // String.format ignores extra arguments, so a template with too few specifiers
                    // is caught only by the contains check below. Example: in row 2, "%s of %s"
                    // gives "1000 of 1001".
                    String text = String.format(template, args);
                    for (Object arg : args) {
                        // Distinct four-digit numbers tell the arguments apart. In row 2, a
                        // template "%1$s and %1$s" gives "1000 and 1000", which lacks "1001" and
                        // fails. The assertion message carries the formatted text for diagnosis.
                        assertTrue(key + " " + language + ": " + text, text.contains(arg.toString()));
                    }
                    // With no arguments, a specifier that needs one has already thrown. This
                    // equality also rejects %% and %n, which format to different text, so a key
                    // read without formatting keeps no format syntax that would change it.
                    if (count == 0) {
                        // read without formatting (or inside a pattern formatted later): no placeholder
                        assertEquals(key + " " + language, template, text);
                    }
                }
            }
        }
    }
}

/*
 * Parses one date-validation rule record into typed settings, filling defaults for missing or
 * unknown values. From these it produces a JavaScript change condition, a JavaScript comparison
 * script and a display message. The script is assembled from the inside out: the validated field
 * is wrapped as a Date, shifted through PeriodActionType and PeriodUnitType, then compared by
 * ConditionType against the expression from ConditionDateType. The script, and a message that
 * fills the date placeholder, need the field's data type from the cached entity description. Both
 * fail with LocalizedValidationException when the field is not a DATE or DATETIME field.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.utils.CastUtils;

/**
 * Класс, позволяющий разобрать правило валидации дат и
 * предоставляющий необходимые средства генерации различных выходных данных
 */
public final class DateValidationRuleParamsBuilder {
    /**
     * Wraps the raw field value in a Date so the setter and getTime calls added later work on it.
     */
    private static final String VALIDATED_FIELD_EXPRESSION_PATTERN = "new Date(record.get(\"%s\"))";
    /**
     * Literal placeholders that buildMessage replaces; ConditionDateType inserts them into the
     * default message text.
     */
    static final String DATE_VALUE_PLACE_HOLDER = "${dateValue}";
    static final String FIELD_NAME_PLACE_HOLDER = "${fieldName}";

    private final Integer ruleId;
    private final ConditionType conditionType;
    private final ConditionDateType conditionDateType;
    private final PeriodActionType periodActionType;
    private final PeriodUnitType periodUnitType;
    private final Integer periodValue;
    private final String tableName;
    private final String validatedFieldName;
    private final String toCompareField;
    private final String messagePattern;
    private final String customCondition;
    private final DateTime dateValue;

    public DateValidationRuleParamsBuilder(final EntityDTO rule) {
        ruleId = rule.getKeyValue();
        conditionType = ConditionType.fromString(rule.getAsString("condition_type"))
                .orElse(ConditionType.AFTER);
        conditionDateType = ConditionDateType.fromString(rule.getAsString("condition_type_date"))
                .orElse(ConditionDateType.CURRENT);
        // Period shifts are disabled for fixed-date rules: when the date source is VALUE, any
        // stored action is replaced with IGNORE.
        periodActionType = PeriodActionType.fromString(rule.getAsString("period_action"))
                .filter(unused -> Boolean.FALSE.equals(conditionDateType.equals(ConditionDateType.VALUE)))
                .orElse(PeriodActionType.IGNORE);
        periodUnitType = PeriodUnitType.fromString(rule.getAsString("period_unit"))
                .orElse(PeriodUnitType.MINUTES);
        // A missing value means a zero shift, so the %d used in the period message never receives
        // null.
        periodValue = Optional.ofNullable(rule.getAsInteger("period_value"))
                .orElse(0);
        tableName = rule.getAsString("tableName");
        validatedFieldName = rule.getAsString("validated_field_name");
        toCompareField = rule.getAsString("field_name");
        messagePattern = rule.getAsString("title");
        customCondition = rule.getAsString("ifCondition");
        dateValue = rule.getDateTime("date_value");
    }

    /**
     * Searches the physical fields of tableName for one of type DATE or DATETIME whose name
     * matches, ignoring case. A null table name, an unresolved description, or a field of another
     * type ends in LocalizedValidationException carrying table, field and rule id.
     */
    private SystemDataType getEntityFieldSDT(final String fieldName) {
        return Optional.ofNullable(tableName)
                .map(tn -> CacheManager.getInstance().getEntityDescription(tn))
                .flatMap(
                        ed -> ed.getPhysicalFieldList().entrySet().stream()
                                .filter(vef -> Stream.of(SystemDataType.DATE, SystemDataType.DATETIME)
                                        .anyMatch(t -> vef.getValue().getSystemDataType().equals(t)))
                                .filter(vef -> vef.getKey().equalsIgnoreCase(fieldName))
                                .map(Map.Entry::getValue)
                                .map(EntityField::getSystemDataType)
                                .findFirst()
                )
                .orElseThrow(() -> new LocalizedValidationException(LocalizationKeys.CONSISTENCY_VALIDATION_MESSAGE, tableName, fieldName, ruleId));
    }

    /**
     * Custom conditions "true", "false" and empty are dropped; any other text is appended, e.g.
     * "x>1" with field "d" gives record.get("d")!==initialRecord.get("d") && (x>1).
     */
    public String buildCondition() {
        return conditionDateType.buildConditionDateExpressionPart(validatedFieldName, toCompareField)
                + Optional.ofNullable(customCondition)
                .filter(cc -> Boolean.FALSE.equals(cc.equals("true")))
                .filter(cc -> Boolean.FALSE.equals(cc.equals("false")))
                .filter(cc -> Boolean.FALSE.equals(cc.isEmpty()))
                .map(cc -> " && (" + cc + ")").orElse("");
    }

    /**
     * Example: field "d" of type DATE with ADD, DAYS, 3, AFTER and CURRENT yields new Date(new
     * Date(record.get("d")).setDate(new Date(record.get("d")).getDate() + 3)).getTime()>new
     * Date().getTime(). A null field name throws FIELD_VALIDATION_MESSAGE.
     */
    public String buildScript() {
        return Optional.ofNullable(validatedFieldName)
                .map(this::getEntityFieldSDT)
                .map(sdt -> conditionType.buildExpression(
                        sdt,
                        periodActionType.buildActionExpression(
                                String.format(VALIDATED_FIELD_EXPRESSION_PATTERN, validatedFieldName),
                                periodUnitType,
                                periodValue
                        ),
                        conditionDateType.buildScriptDateExpressionPart(toCompareField, dateValue)
                ))
                .orElseThrow(() -> new LocalizedValidationException(LocalizationKeys.FIELD_VALIDATION_MESSAGE, ruleId));
    }

    /**
     * A stored title takes precedence; otherwise the localized pattern receives the period,
     * operator and date-source fragments. The one-element stream only chains two placeholder
     * replacements, and joining returns that single string.
     */
    public String buildMessage() {
        return Stream.of(Optional.ofNullable(messagePattern).orElse(LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.MESSAGE_PATTERN,
                periodActionType.buildLocalizedMessagePart(periodUnitType, periodValue),
                conditionType.getLocalizedMessagePart(),
                conditionDateType.buildMessagePart())))
                .map(messagePattern -> {
                    // The date placeholder is filled only when a date value exists. It is
                    // formatted in the user's zone according to the field type, and this lookup
                    // can throw when the type cannot be resolved.
                    if (Objects.nonNull(dateValue) && messagePattern.contains(DATE_VALUE_PLACE_HOLDER)) {
                        final String displayDate = DataFormatUtils.formatValue(
                                CastUtils.getDateTimeWithUserTimeZone(dateValue),
                                getEntityFieldSDT(validatedFieldName),
                                DataFormatSettings.getDateValidationFormatSettings()
                        );
                        // \Q...\E quotes the placeholder so its $, { and } are matched literally
                        // rather than as regex syntax.
                        return messagePattern.replaceAll(String.format("\\Q%s\\E", DATE_VALUE_PLACE_HOLDER), displayDate);
                    }
                    return messagePattern;
                })
                .map(messagePattern -> {
                    // When the compare field is unknown to the entity, the placeholder stays in
                    // the text unchanged.
                    if (Objects.nonNull(toCompareField) && messagePattern.contains(FIELD_NAME_PLACE_HOLDER)) {
                        final EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
                        if (entityDescription.hasField(toCompareField)) {
                            final String displayName = entityDescription.getEntityField(toCompareField).getDisplayName();
                            return messagePattern.replaceAll(String.format("\\Q%s\\E", FIELD_NAME_PLACE_HOLDER), displayName);
                        }
                    }
                    return messagePattern;
                })
                .collect(Collectors.joining());
    }

    public RuleDto buildDto(final DateValidationRule rule) {
        // FIELD rules export the compare-field variant so the client also receives the other
        // field's name.
        return ConditionDateType.FIELD.equals(conditionDateType)
                ? new DateValidationRule.DateValidationWithToCompareFieldRuleDto(rule, toCompareField)
                : new DateValidationRule.DateValidationRuleDto(rule);
    }

    private static class LocalizationKeys {
        private static final String MESSAGE_PATTERN = "DateValidationScriptBuilder.messagePattern";
        private static final String CONSISTENCY_VALIDATION_MESSAGE = "DateValidationScriptBuilder.consistencyValidationMessage";
        private static final String FIELD_VALIDATION_MESSAGE = "DateValidationScriptBuilder.fieldValidationMessage";
    }
}

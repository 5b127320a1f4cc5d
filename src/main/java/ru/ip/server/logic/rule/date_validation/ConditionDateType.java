/*
 * Decides what the validated date is compared against: the current moment, a fixed stored date or
 * another field of the record. For each choice it renders three pieces: a JavaScript expression
 * for the compared date, a JavaScript change check, and a localized message fragment.
 * DateValidationRuleParamsBuilder picks a constant through fromString and combines these pieces
 * with the output of ConditionType and PeriodActionType.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Arrays;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ip.server.localization.LocalizationService;
import ru.ip.server.security.User;
import ru.ip.server.utils.ContextUtils;

/**
 * Тип условия для значения для проверки даты
 */
enum ConditionDateType {
    /**
     * Относительно текущей
     */
    CURRENT("current") {
        // Evaluated inside the generated script, so the compared moment is taken when that script
        // runs, not when it is built.
        public static final String CONDITION_EXPRESSION_PART = "new Date()";

        @Override
        String buildScriptDateExpressionPart(final String toCompareFieldName, final DateTime dateTime_unused) {
            return CONDITION_EXPRESSION_PART;
        }

        // The output is a strict-inequality check between the current and initial value of the
        // validated field; for field "end" it is record.get("end")!==initialRecord.get("end").
        @Override
        String buildConditionDateExpressionPart(final String validatedFieldName, final String toCompareFieldName_unused) {
            return String.format(CONDITION_EXPRESSION_TEMPLATE, validatedFieldName);
        }

        @Override
        String buildMessagePart() {
            return LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.CURRENT);
        }
    },
    /**
     * К определенной дате
     */
    VALUE("value") {
        // Minute precision: the print/parse round trip below drops any seconds of the stored date.
        public static final String DATE_MASK = "yyyy-MM-dd HH:mm";
        public static final String ZONE_MASK = " ZZZ";
        private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(DATE_MASK);
        private final DateTimeFormatter withZoneFormatter = DateTimeFormat.forPattern(DATE_MASK + ZONE_MASK);

        // The stored instant is printed as wall time in its own zone, reread as Moscow wall time,
        // and moved into the current user's zone (UTC when there is no user). It is then printed
        // again and parsed in the JVM default zone, and its millis become a literal. If the user
        // zone is three hours behind Moscow, a wall time of 12:00 becomes 09:00 before the final
        // parse. A null date falls back to CURRENT's "new Date()".
        @Override
        String buildScriptDateExpressionPart(final String toCompareFieldName, final DateTime dateTime) {
            return Optional.ofNullable(dateTime)
                    .map(dateTimeFormatter::print)
                    .map(t -> t + " Europe/Moscow")
                    .map(withZoneFormatter::parseDateTime)
                    .map(t -> new DateTime(t, getCurrentTimeZoneNameOrDefault()))
                    .map(dateTimeFormatter::print)
                    .map(dateTimeFormatter::parseDateTime)
                    .map(BaseDateTime::getMillis)
                    .map(millis -> "new Date(" + millis + ")")
                    .orElse(CURRENT.buildScriptDateExpressionPart(toCompareFieldName, dateTime));
        }

        // Reuses the CURRENT change check, because the fixed date is not a record value that can
        // change.
        @Override
        String buildConditionDateExpressionPart(final String validatedFieldName, final String toCompareFieldName_unused) {
            return CURRENT.buildConditionDateExpressionPart(validatedFieldName, toCompareFieldName_unused);
        }

        @Override
        String buildMessagePart() {
            return LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.VALUE,
                    DateValidationRuleParamsBuilder.DATE_VALUE_PLACE_HOLDER);
        }

        // The user's zone when a user is present in the context, UTC otherwise.
        private DateTimeZone getCurrentTimeZoneNameOrDefault() {
            return Optional.ofNullable(ContextUtils.getCurrentUser())
                    .map(User::getTimeZone)
                    .orElse(DateTimeZone.UTC);
        }
    },
    /**
     * Относительно произвольного поля
     */
    FIELD("field") {
        // For compare field "start" this renders new Date(record.get("start")); with a null field
        // name it falls back to the current time.
        @Override
        String buildScriptDateExpressionPart(final String toCompareFieldName, final DateTime dateTime_unused) {
            return Optional.ofNullable(toCompareFieldName)
                    .map(fieldName -> "new Date(" + String.format(FIELD_PATTERN_TEMPLATE, toCompareFieldName) + ")")
                    .orElse(CURRENT.buildScriptDateExpressionPart(toCompareFieldName, dateTime_unused));
        }

        // ORs the change checks of both fields, e.g. validated "end" and compare "start" give
        // record.get("end")!==initialRecord.get("end") ||
        // record.get("start")!==initialRecord.get("start").
        @Override
        String buildConditionDateExpressionPart(final String validatedFieldName, final String toCompareFieldName) {
            return CURRENT.buildConditionDateExpressionPart(validatedFieldName, toCompareFieldName)
                    + " || "
                    + String.format(CONDITION_EXPRESSION_TEMPLATE, toCompareFieldName);
        }

        @Override
        String buildMessagePart() {
            return LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.FIELD,
                    DateValidationRuleParamsBuilder.FIELD_NAME_PLACE_HOLDER);
        }
    };

    /**
     * %1$s appears twice, so a single argument fills both the current and the initial record
     * lookup.
     */
    private static final String CONDITION_EXPRESSION_TEMPLATE = "record.get(\"%1$s\")!==initialRecord.get(\"%1$s\")";

    protected static final String FIELD_PATTERN_TEMPLATE = "record.get(\"%s\")";
    /**
     * Lower-case key that fromString matches against the stored condition_type_date value.
     */
    private final String name;

    ConditionDateType(final String name) {
        this.name = name;
    }

    abstract String buildConditionDateExpressionPart(final String validatedFieldName, final String toCompareFieldName);

    abstract String buildScriptDateExpressionPart(final String toCompareFieldName, final DateTime dateTime);

    abstract String buildMessagePart();

    /**
     * Exact, case-sensitive match on the key. A null or unknown value yields an empty Optional,
     * which the builder replaces with CURRENT.
     */
    static Optional<ConditionDateType> fromString(final String name) {
        return Arrays.stream(ConditionDateType.values())
                .filter(conditionDateType -> conditionDateType.name.equals(name))
                .findAny();
    }

    private static class LocalizationKeys {
        private static final String CURRENT = "ConditionDateType.current";
        private static final String VALUE = "ConditionDateType.value";
        private static final String FIELD = "ConditionDateType.field";
    }
}

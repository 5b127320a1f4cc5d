/*
 * Maps a stored period unit to a JavaScript Date getter/setter pair and a localized unit name.
 * buildUnitExpressionPart fills the pattern with the date expression, the operator from
 * PeriodActionType and the amount. It then wraps the setter's millisecond result in a new Date.
 * The message helpers render the amount followed by the unit name.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.localization.LocalizationService;

/**
 * Тип единицы из мастера настройки периода
 */
enum PeriodUnitType {
    /**
     * Секунды
     */
    SECONDS("seconds", "%1$s.setSeconds(%1$s.getSeconds() %2$s %3$d)", LocalizationKeys.SECONDS),
    /**
     * Минуты
     */
    MINUTES("minutes", "%1$s.setMinutes(%1$s.getMinutes() %2$s %3$d)", LocalizationKeys.MINUTES),
    /**
     * Часы
     */
    HOURS("hours", "%1$s.setHours(%1$s.getHours() %2$s %3$d)", LocalizationKeys.HOURS),
    /**
     * Дни
     */
    DAYS("days", "%1$s.setDate(%1$s.getDate() %2$s %3$d)", LocalizationKeys.DAYS),
    /**
     * Месяцы
     */
    MONTHS("months", "%1$s.setMonth(%1$s.getMonth() %2$s %3$d)", LocalizationKeys.MONTHS),
    /**
     * Года
     */
    YEARS("years", "%1$s.setFullYear(%1$s.getFullYear() %2$s %3$d)", LocalizationKeys.YEARS);

    private final String stringRepresent;
    /**
     * Placeholders: %1$s is the date expression (used twice), %2$s the operator, %3$d the amount.
     * By JavaScript Date rules an overflowing value rolls into the next unit, so adding one month
     * to the 31st can land early in the month after next.
     */
    private final String unitExpressionPattern;
    private final String localizationKey;

    PeriodUnitType(final String stringRepresentValue, final String dataJSMethod,
                   final String localizationKeyValue) {
        stringRepresent = stringRepresentValue;
        unitExpressionPattern = dataJSMethod;
        localizationKey = localizationKeyValue;
    }

    String buildUnitExpressionPart(final String dateFieldExpression, final String actionOperator, final Integer periodUnitValue) {
        // JavaScript setters return epoch milliseconds, so the outer new Date turns the result
        // back into a Date for the later cast call.
        return "new Date(" + String.format(unitExpressionPattern, dateFieldExpression, actionOperator, periodUnitValue) + ")";
    }

    public String buildUnitMessagePart() {
        // Returns a format string whose %d the static overload fills in.
        return "%d " + LocalizationService.getInstance().getLocalizedSystemMessage(localizationKey);
    }

    static String buildUnitMessagePart(final PeriodUnitType periodUnitType, final Integer periodUnitValue) {
        // DAYS with 3 gives "3 " followed by the localized day word.
        return String.format(periodUnitType.buildUnitMessagePart(), periodUnitValue);
    }

    /**
     * Null or unknown input yields empty; the builder then uses MINUTES.
     */
    static Optional<PeriodUnitType> fromString(final String stringRepresent) {
        return Arrays.stream(PeriodUnitType.values())
                .filter(ut -> ut.stringRepresent.equalsIgnoreCase(stringRepresent))
                .findAny();
    }

    private static class LocalizationKeys {
        private static final String SECONDS = "PeriodUnitType.seconds";
        private static final String MINUTES = "PeriodUnitType.minutes";
        private static final String HOURS = "PeriodUnitType.hours";
        private static final String DAYS = "PeriodUnitType.days";
        private static final String MONTHS = "PeriodUnitType.months";
        private static final String YEARS = "PeriodUnitType.years";
    }
}

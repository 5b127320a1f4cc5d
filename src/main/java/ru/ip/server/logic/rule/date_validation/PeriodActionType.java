/*
 * Describes an optional shift applied to the validated date before it is compared. IGNORE returns
 * the date expression unchanged. ADD and SUBTRACT pass their + or - operator to PeriodUnitType,
 * which renders the JavaScript setter call. Each constant also renders a localized message
 * fragment (operator word, amount and unit), which is empty for IGNORE.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.localization.LocalizationService;

/**
 * Тип действия из мастера настройки периода
 */
enum PeriodActionType {
    /**
     * Игнорировать
     */
    IGNORE("ignore", "", "") {
        // Empty suffix: IGNORE hands back the date expression as given and adds no message text.
        public static final String ACTION_EXPRESSION_PART = "";

        @Override
        String buildActionExpression(final String dateFieldExpression, final PeriodUnitType periodUnitType_unused,
                                     final Integer periodValue_unused) {
            return dateFieldExpression + ACTION_EXPRESSION_PART;
        }

        @Override
        String buildLocalizedMessagePart(final PeriodUnitType periodUnitType, final Integer periodValue) {
            return ACTION_EXPRESSION_PART;
        }
    },
    /**
     * плюс
     */
    ADD("add", "+", LocalizationKeys.PLUS) {
        // Delegates with "+"; HOURS and 2 on expression e give new Date(e.setHours(e.getHours() +
        // 2)).
        @Override
        String buildActionExpression(final String dateFieldExpression, final PeriodUnitType periodUnitType,
                                     final Integer periodValue) {
            return periodUnitType.buildUnitExpressionPart(dateFieldExpression, ADD.getOperator(), periodValue);
        }

        // The result is a space, the localized plus word, then a space and the amount with unit,
        // e.g. "3" followed by the localized day word.
        @Override
        String buildLocalizedMessagePart(final PeriodUnitType periodUnitType, final Integer periodValue) {
            return " " + LocalizationService.getInstance().getLocalizedSystemMessage(ADD.localizationKey)
                    + buildUnitPart(periodUnitType, periodValue);
        }
    },
    /**
     * минус
     */
    SUBTRACT("subtract", "-", LocalizationKeys.SUBTRACT) {
        @Override
        String buildActionExpression(final String dateFieldExpression, final PeriodUnitType periodUnitType,
                                     final Integer periodValue) {
            // Same shape as ADD with "-"; a negative value renders as "- -2", which JavaScript
            // evaluates as adding 2.
            return periodUnitType.buildUnitExpressionPart(dateFieldExpression, SUBTRACT.getOperator(), periodValue);
        }

        @Override
        String buildLocalizedMessagePart(final PeriodUnitType periodUnitType, final Integer periodValue) {
            return " " + LocalizationService.getInstance().getLocalizedSystemMessage(SUBTRACT.localizationKey)
                    + buildUnitPart(periodUnitType, periodValue);
        }
    };

    private static final String EMPTY_STRING = "";

    /**
     * Lower-case key that fromString matches ignoring case.
     */
    private final String stringRepresent;
    private final String operator;
    private final String localizationKey;

    PeriodActionType(final String stringRepresentValue, final String operatorValue,
                     final String localizationKeyValue) {
        stringRepresent = stringRepresentValue;
        operator = operatorValue;
        localizationKey = localizationKeyValue;
    }

    abstract String buildActionExpression(String dateFieldExpression, PeriodUnitType periodUnitType,
                                          Integer periodValue);

    abstract String buildLocalizedMessagePart(PeriodUnitType periodUnitType, Integer periodValue);

    /**
     * Null or unknown input yields empty; the builder then uses IGNORE.
     */
    static Optional<PeriodActionType> fromString(final String stringRepresent) {
        return Arrays.stream(PeriodActionType.values())
                .filter(periodActionType -> periodActionType.stringRepresent.equalsIgnoreCase(stringRepresent))
                .findAny();
    }

    private String getOperator() {
        return operator;
    }

    /**
     * The leading space separates the amount and unit from the preceding operator word.
     */
    private static String buildUnitPart(final PeriodUnitType periodUnitType, final Integer periodValue) {
        return " " + PeriodUnitType.buildUnitMessagePart(periodUnitType, periodValue);
    }

    private static class LocalizationKeys {
        private static final String PLUS = "PeriodActionType.plus";
        private static final String SUBTRACT = "PeriodActionType.subtract";
    }
}

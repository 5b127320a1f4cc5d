/*
 * Maps a stored comparison operator to JavaScript comparison code and a localized message
 * fragment. buildExpression places the operator between two date expressions and appends a cast
 * suffix to each, chosen by data type. By default the suffix is .getTime(), so Dates compare as
 * millisecond numbers. EQUALS and NOT_EQUALS compare formatted strings instead. For DATE fields
 * the two inclusive operators also OR in an EQUALS check, so values on the same day count as equal
 * even when their times differ.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.localization.LocalizationService;

/**
 * Тип условия соотношения дат
 */
enum ConditionType {
    /**
     * Раньше
     */
    BEFORE("<", LocalizationKeys.BEFORE) {
    },
    /**
     * Раньше или равно
     */
    BEFORE_OR_EQUALS("<=", LocalizationKeys.BEFORE_OR_EQUALS) {
        // For DATE the result is, e.g., a.getTime()<=b.getTime() ||
        // a.toLocaleDateString('en-US')===b.toLocaleDateString('en-US'); for any other type only
        // the millisecond comparison remains.
        @Override
        String buildExpression(final SystemDataType systemDataType, final String actionExpressionPart, final String dateExpressionPart) {
            String mainExpression = super.buildExpression(systemDataType, actionExpressionPart, dateExpressionPart);
            if (systemDataType.equals(SystemDataType.DATE)) {
                mainExpression = mainExpression + " || " + EQUALS.buildExpression(systemDataType, actionExpressionPart, dateExpressionPart);
            }
            return mainExpression;
        }
    },
    /**
     * Равно
     */
    EQUALS("===", LocalizationKeys.EQUALS) {
        @Override
        String getCastPartByDataType(final SystemDataType systemDataType) {
            // Comparing strings formatted to the minute (DATETIME) or to the day (DATE) ignores
            // smaller units, so two values seconds apart still compare equal.
            switch (systemDataType) {
                case DATETIME:
                    return ".toLocaleString('en-US', { hour12: false, year: 'numeric', month: '2-digit'," +
                            " day: '2-digit', hour: '2-digit', minute: '2-digit' })";
                case DATE:
                    return ".toLocaleDateString('en-US')";
                default:
                    return super.getCastPartByDataType(systemDataType);
            }
        }
    },
    /**
     * Не равно
     */
    NOT_EQUALS("!=", LocalizationKeys.NOT_EQUALS) {
        // Borrows the EQUALS formatting so inequality is judged at the same granularity, but it
        // uses the loose != operator.
        @Override
        String getCastPartByDataType(final SystemDataType systemDataType) {
            return EQUALS.getCastPartByDataType(systemDataType);
        }
    },
    /**
     * Больше или равно
     */
    AFTER_OR_EQUALS(">=", LocalizationKeys.AFTER_OR_EQUALS) {
        @Override
        String buildExpression(final SystemDataType systemDataType, final String actionExpressionPart, final String dateExpressionPart) {
            String mainExpression = super.buildExpression(systemDataType, actionExpressionPart, dateExpressionPart);
            if (systemDataType.equals(SystemDataType.DATE)) {
                mainExpression = mainExpression + " || " + EQUALS.buildExpression(systemDataType, actionExpressionPart, dateExpressionPart);
            }
            return mainExpression;
        }
    },
    /**
     * Больше
     */
    AFTER(">", LocalizationKeys.AFTER);

    /**
     * Default cast suffix, which turns each Date into epoch milliseconds before the operator is
     * applied.
     */
    private static final String GET_TIME_EXPRESSION_PART = ".getTime()";
    private final String logicOperator;
    private final String localizationKey;

    ConditionType(final String logicOperatorPart, final String localizationKey) {
        this.logicOperator = logicOperatorPart;
        this.localizationKey = localizationKey;
    }

    String getCastPartByDataType(final SystemDataType systemDataType_unused) {
        return GET_TIME_EXPRESSION_PART;
    }

    /**
     * With BEFORE and DATETIME, action "new Date(record.get("d"))" and date "new Date()" give new
     * Date(record.get("d")).getTime()<new Date().getTime().
     */
    String buildExpression(final SystemDataType systemDataType, final String actionExpressionPart, final String dateExpressionPart) {
        return actionExpressionPart + getCastPartByDataType(systemDataType) + getLogicOperator() + dateExpressionPart + getCastPartByDataType(systemDataType);
    }

    /**
     * Matches the operator symbol itself, ignoring case. Null or unknown input yields empty, and
     * the builder then uses AFTER.
     */
    static Optional<ConditionType> fromString(final String stringRepresent) {
        return Arrays.stream(ConditionType.values())
                .filter(conditionType -> conditionType.getLogicOperator().equalsIgnoreCase(stringRepresent))
                .findAny();
    }

    String getLogicOperator() {
        return logicOperator;
    }

    /**
     * The leading space separates this fragment from the text before it in the message.
     */
    String getLocalizedMessagePart() {
        return " " + LocalizationService.getInstance().getLocalizedSystemMessage(localizationKey);
    }

    private static class LocalizationKeys {
        private static final String BEFORE = "ConditionType.before";
        private static final String BEFORE_OR_EQUALS = "ConditionType.beforeOrEquals";
        private static final String EQUALS = "ConditionType.equals";
        private static final String NOT_EQUALS = "ConditionType.notEquals";
        private static final String AFTER_OR_EQUALS = "ConditionType.afterOrEquals";
        private static final String AFTER = "ConditionType.after";
    }
}

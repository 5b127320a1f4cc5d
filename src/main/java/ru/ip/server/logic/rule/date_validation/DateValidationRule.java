/*
 * Rule whose server-side evaluation does nothing: evalCondition always returns false and
 * evalScript is empty, so its effect lies in the condition, script and message it exports. The
 * constructor parses the rule record through DateValidationRuleParamsBuilder and builds the
 * condition once. Script and message are built only when toRuleDto creates a DTO. That step can
 * throw LocalizedValidationException when the validated field cannot be resolved to a date field.
 */
package ru.ip.server.logic.rule.date_validation;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;

public class DateValidationRule extends Rule {
    public static final Log log = Log.getLogger(DateValidationRule.class.getName());

    private final DateValidationRuleParamsBuilder paramsBuilder;
    private final String condition;
    private final String validatedFieldName;

    public DateValidationRule(final EntityDTO ruleDTO) {
        super(ruleDTO);
        paramsBuilder = new DateValidationRuleParamsBuilder(ruleDTO);
        validatedFieldName = ruleDTO.getAsString("validated_field_name");
        // Needs paramsBuilder assigned first, since the condition text comes entirely from it.
        condition = paramsBuilder.buildCondition();
    }

    @Override
    public Boolean evalCondition(final EntityDTO record, final EntityDTO oldRecord) {
        return false;
    }

    @Override
    public void evalScript(final EntityDTO record, final EntityDTO oldRecord) {
        //ignore
    }

    @Override
    public RuleDto toRuleDto() {
        return paramsBuilder.buildDto(this);
    }

    private String buildMessage() {
        return paramsBuilder.buildMessage();
    }

    private String buildScript() {
        return paramsBuilder.buildScript();
    }

    @Override
    public String getCondition() {
        return condition;
    }

    public String getValidatedFieldName() {
        return validatedFieldName;
    }


    /**
     * Export snapshot. Its constructor calls the outer rule's private builders, so creating one
     * runs the entity field-type lookup and may throw.
     */
    static class DateValidationRuleDto extends RuleDto {
        private final String condition;
        private final String script;
        private final String message;
        private final String validatedFieldName;

        public DateValidationRuleDto(final DateValidationRule rule) {
            super(rule);
            condition = rule.getCondition();
            script = rule.buildScript();
            message = rule.buildMessage();
            validatedFieldName = rule.getValidatedFieldName();
        }

        public String getCondition() {
            return condition;
        }

        public String getScript() {
            return script;
        }

        public String getMessage() {
            return message;
        }

        public String getValidatedFieldName() {
            return validatedFieldName;
        }

        @Override
        public String toString() {
            return "DateValidationRuleDto{" +
                    "condition='" + condition + '\'' +
                    ", script='" + script + '\'' +
                    ", message='" + message + '\'' +
                    ", validatedFieldName='" + validatedFieldName + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Adds the name of the compare field; the builder creates this variant only for FIELD rules.
     */
    static class DateValidationWithToCompareFieldRuleDto extends DateValidationRuleDto {
        private final String toCompareField;

        DateValidationWithToCompareFieldRuleDto(final DateValidationRule rule, final String toCompareField) {
            super(rule);
            this.toCompareField = toCompareField;
        }

        public String getToCompareField() {
            return toCompareField;
        }

        @Override
        public String toString() {
            return "DateValidationWithToCompareFieldRuleDto{" +
                    "toCompareField='" + toCompareField + '\'' +
                    "} " + super.toString();
        }
    }
}

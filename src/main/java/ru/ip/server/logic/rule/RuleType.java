/*
 * Maps each rule type name to two things: the Rule subclass built from a rule record, and the code
 * the rule adds to the joined script built by RuleEngine. getRule constructs the matching
 * subclass, and buildCode appends the body that goes inside the rule's condition block. fromString
 * finds a constant by name, ignoring case, and toString returns that same name.
 */
package ru.ip.server.logic.rule;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.date_validation.DateValidationRule;
import ru.ip.server.logic.rule.mandatory_fields.MandatoryFieldsRule;

public enum RuleType {
    CODE("code") {
        @Override
        public void buildCode(Rule rule, StringBuilder stringBuilder) {
            // The stored script text becomes the body verbatim.
            stringBuilder.append(rule.getScript());
        }

        @Override
        public Rule getRule(EntityDTO ruleDto) {
            return new CodeRule(ruleDto);
        }
    },
    MANDATORY_FIELDS("mandatoryFields") {
        @Override
        public void buildCode(Rule rule, StringBuilder stringBuilder) {
            // Emits a call that delegates to RuleUtils.executeRule, passing record as both current
            // and old record; for rule 42 this appends "\tRuleUtils.executeRule(42, record,
            // record);" with a leading tab and trailing newline.
            stringBuilder.append(String.format("\tRuleUtils.executeRule(%d, record, record);\n", rule.getRuleId()));
        }

        @Override
        public Rule getRule(EntityDTO ruleDto) {
            return new MandatoryFieldsRule(ruleDto);
        }
    },
    /**
     * Appends no code, so these rules do nothing inside the joined script.
     */
    DATE_VALIDATION("dateValidation") {
        @Override
        public void buildCode(Rule rule, StringBuilder stringBuilder) {
        }

        @Override
        public Rule getRule(EntityDTO ruleDto) {
            return new DateValidationRule(ruleDto);
        }
    },
    ;

    /**
     * Name used both for lookup in fromString and as the toString value.
     */
    private final String type;

    RuleType(String type) {
        this.type = type;
    }

    public abstract void buildCode(Rule rule, StringBuilder stringBuilder);

    public abstract Rule getRule(EntityDTO ruleDto);

    /**
     * A null argument matches nothing, because equalsIgnoreCase(null) is false, so the result is
     * empty.
     */
    public static Optional<RuleType> fromString(String type) {
        return Arrays.stream(RuleType.values())
                .filter(Objects::nonNull)
                .filter(t -> t.type.equalsIgnoreCase(type))
                .findAny();
    }

    /**
     * Returns the lookup name, e.g. "mandatoryFields", so fromString(t.toString()) gives back t.
     */
    @Override
    public String toString() {
        return type;
    }
}

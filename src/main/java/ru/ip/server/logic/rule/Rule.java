/*
 * Base for rules built from an EntityDTO rule record: the constructor copies each field by key and
 * fills defaults, and subclasses supply condition evaluation, script execution and conversion to a
 * RuleDto. The rule type comes from RuleType.fromString and falls back to CODE when it is missing
 * or unknown. The string constants name the keys of the rule record and the arguments given to
 * rule scripts.
 */
package ru.ip.server.logic.rule;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public abstract class Rule {

    public static final Log log = Log.getLogger(Rule.class.getName());

    /**
     * Names under which values are handed to rule scripts; RuleEngine binds the logger under
     * RULE_SCRIPT_ARG_LOG.
     */
    public static final String RULE_SCRIPT_ARG_LOG = "log";
    public static final String RULE_SCRIPT_ARG_EMPTY_MANDATORY_FIELDS = "emptyFields";
    public static final String RULE_SCRIPT_MANDATORY_FIELDS_GET_PARAM_TITLE = "title";

    /**
     * Keys read from the rule record by this constructor and by CodeRule.
     */
    public static final String RULE_ID = "ruleId";
    public static final String RULE_TYPE = "ruleType";
    public static final String IF_CONDITION = "ifCondition";
    public static final String SCRIPT = "script";
    public static final String IS_UI = "isUI";

    /**
     * Keys for settings of the other rule types; this class does not read them.
     */
    public static final String DATE_VALUE = "date_value";
    public static final String FIELD_NAME = "field_name";
    public static final String VALIDATED_FIELD_NAME = "validated_field_name";
    public static final String CONDITION_TYPE = "condition_type";
    public static final String CONDITION_TYPE_DATE = "condition_type_date";
    public static final String PERIOD_ACTION = "period_action";
    public static final String PERIOD_UNIT = "period_unit";
    public static final String PERIOD_VALUE = "period_value";
    public static final String TABLE_NAME = "tableName";
    public static final String TITLE = "title";
    public static final String TITLE_TYPE = "titleType";
    public static final String FIELD_NAMES = "fieldNames";
    public static final String MANDATORY_COMMENTS_TYPE = "mandatory_comments_type";
    public static final String PREFIX = "prefix";
    public static final String LAST_COMMENT_FIELD_NAME = "last_comment";

    private final Integer ruleId;
    private final Boolean isActive;
    private final String shortName;
    private final String displayName;
    private final Boolean isUI;
    private final RuleType ruleType;
    private final String condition;
    private final String script;

    protected Rule(EntityDTO ruleDTO) {
        ruleId = ruleDTO.getAsInteger(RULE_ID);
        isActive = ruleDTO.getAsBoolean(FieldNameConstants.IS_ACTIVE);
        shortName = ruleDTO.getAsString(FieldNameConstants.SHORT_NAME);
        displayName = ruleDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        // A missing flag becomes false, so isUI is never null and callers can negate getUI()
        // without unboxing a null.
        isUI = CommonUtils.nullSub(ruleDTO.getAsBoolean(IS_UI), false);
        // Matching is case-insensitive, so "Code" gives CODE; a null or unknown string gives an
        // empty Optional and thus CODE.
        ruleType = RuleType.fromString(ruleDTO.getAsString(RULE_TYPE)).orElse(RuleType.CODE);
        condition = ruleDTO.getAsString(IF_CONDITION);
        // The literal equals the SCRIPT constant, so this reads the same key CodeRule reads.
        script = ruleDTO.getAsString("script");
    }

    public abstract Boolean evalCondition(EntityDTO record, EntityDTO oldRecord);

    public abstract void evalScript(EntityDTO record, EntityDTO oldRecord);

    public abstract RuleDto toRuleDto();

    /**
     * Used as the prefix of warning messages, e.g. "Rule: ID: 42".
     */
    public String getSignature() {
        return "Rule: ID: " + ruleId;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    /**
     * An unset flag counts as active; only an explicit false disables the rule.
     */
    public Boolean getActive() {
        return CommonUtils.nullSub(isActive, true);
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean getUI() {
        return isUI;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public String getCondition() {
        return condition;
    }

    public String getScript() {
        return script;
    }

    /**
     * Prints the raw isActive field, which can show null while getActive reports true.
     */
    @Override
    public String toString() {
        return "Rule{" +
                "ruleId=" + ruleId +
                ", isActive=" + isActive +
                ", shortName='" + shortName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", isUI=" + isUI +
                ", ruleType=" + ruleType +
                ", condition='" + condition + '\'' +
                ", script='" + script + '\'' +
                '}';
    }
}

/*
 * Snapshot of a Rule's common fields taken through its getters at construction, so later reads
 * need no access to the Rule. Subclasses add fields for their own rule type, as CodeRuleDto adds
 * the condition and script. The values cannot change after the constructor runs.
 */
package ru.ip.server.logic.rule;

public abstract class RuleDto {
    private final Integer ruleId;
    private final Boolean isActive;
    private final String shortName;
    private final String displayName;
    private final Boolean isUI;
    private final RuleType ruleType;

    public RuleDto(Rule rule) {
        this.ruleId = rule.getRuleId();
        // Taken through getActive, so an unset flag is stored here as true, unlike Rule's raw
        // field.
        this.isActive = rule.getActive();
        this.shortName = rule.getShortName();
        this.displayName = rule.getDisplayName();
        // Never null, since Rule turns a missing flag into false.
        this.isUI = rule.getUI();
        this.ruleType = rule.getRuleType();
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public Boolean getActive() {
        return isActive;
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

    @Override
    public String toString() {
        return "RuleDTO{" +
                "ruleId=" + ruleId +
                ", isActive=" + isActive +
                ", shortName='" + shortName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", isUI=" + isUI +
                ", ruleType=" + ruleType +
                '}';
    }
}

/*
 * Holds a rule whose condition and body are source text and runs each one through the Java
 * interpreter on its own, apart from the joined script built by RuleEngine. evalCondition returns
 * false for inactive or UI rules and otherwise asks the interpreter for the condition's value.
 * evalScript records start and end execution events around the script run. Failures in either step
 * are logged with the rule's signature and rethrown.
 */
package ru.ip.server.logic.rule;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ContextUtils;

public class CodeRule extends Rule {

    public static final Log log = Log.getLogger(CodeRule.class.getName());

    /**
     * Read from the same keys the base constructor reads, so the overriding getters return the
     * values Rule's own getters would.
     */
    private final String condition;
    private final String script;

    public CodeRule(EntityDTO ruleDTO) {
        super(ruleDTO);
        condition = ruleDTO.getAsString(IF_CONDITION);
        script = ruleDTO.getAsString(SCRIPT);
    }

    @Override
    public String getCondition() {
        return condition;
    }

    @Override
    public String getScript() {
        return script;
    }

    @Override
    public Boolean evalCondition(EntityDTO record, EntityDTO oldRecord) {
        // getActive treats an unset flag as true and getUI is never null, so inactive or UI rules
        // return false without calling the interpreter.
        if (getActive() && !getUI()) {
            try {
                return JavaInterpreter.evalCondition(condition, record, oldRecord);
            } catch (Exception e) {
                log.warn("Failed to evaluate condition for " + getSignature());
                // Rethrown after logging, so the caller still sees the failure.
                throw e;
            }
        } else {
            return false;
        }
    }

    @Override
    public void evalScript(EntityDTO record, EntityDTO oldRecord) {
        try {
            ContextUtils.addExecutionEvent(ExecutionEventFactory.start("Rule", getRuleId(), record));
            // UI rules still get both execution events but their script is skipped.
            if (!getUI()) {
                ServerDTO serverDTO = new ServerDTO(record, oldRecord);
                // Bound under the same name as Rule.RULE_SCRIPT_ARG_LOG, so scripts see the logger
                // as "log" here just as in RuleEngine.
                serverDTO.set("log", log);
                JavaInterpreter.evalBase(script, serverDTO, null);
            }
            // Reached only when the script returns normally; on an exception only the start event
            // is recorded.
            ContextUtils.addExecutionEvent(ExecutionEventFactory.end("Rule", getRuleId(), record));
        } catch (Exception e) {
            log.warn("Failed to execute code for " + getSignature());
            throw e;
        }
    }

    @Override
    public RuleDto toRuleDto() {
        return new CodeRuleDto(this);
    }

    /**
     * Adds the rule's condition and script to the common fields copied by RuleDto.
     */
    private static class CodeRuleDto extends RuleDto {
        private final String condition;
        private final String script;

        public CodeRuleDto(Rule rule) {
            super(rule);
            condition = rule.getCondition();
            script = rule.getScript();
        }

        public String getCondition() {
            return condition;
        }

        public String getScript() {
            return script;
        }
    }
}

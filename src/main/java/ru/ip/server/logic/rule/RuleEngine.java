/*
 * Runs rules for an entity event or a button. It finds the rule ids, joins the code of every
 * runnable rule into one script in the order of those ids, and evaluates that script once in the
 * interpreter. The interpreter receives the current and old record, the rule logger and, when
 * present, the search fields. Each rule's code is surrounded by execution-event calls and placed
 * inside an if on its condition, unless the condition is "true". Rules that are inactive or UI, or
 * whose condition is empty or "false", are left out.
 */
package ru.ip.server.logic.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class RuleEngine {

    /**
     * Only static methods; no instances.
     */
    private RuleEngine() {
    }
    
    public static void processEventRules(Integer eventId, EntityDTO currentRecord, EntityDTO oldRecord) {
        // The start event is added before the null check, so a null record leaves a start event
        // with no matching end.
        ContextUtils.addExecutionEvent(ExecutionEventFactory.start("processEventRules", eventId, currentRecord));
        if (currentRecord == null) throw new IllegalArgumentException("record is NULL. Unable to process rules.");
        // The cache supplies the rule ids bound to this entity type and event.
        List<Integer> ruleIds = CacheManager.getInstance().getEntityRule(currentRecord.getEntityTypeId(), eventId);
        processRules(ruleIds, currentRecord, oldRecord);
        ContextUtils.addExecutionEvent(ExecutionEventFactory.end("processEventRules", eventId, currentRecord));
    }

    public static void processButtonRules(Integer buttonId, EntityDTO currentRecord, EntityDTO oldRecord) {
        ContextUtils.addExecutionEvent(ExecutionEventFactory.start("processButtonRules", buttonId, currentRecord));
        // Button rules come straight from the button-rule table, taking only active links in
        // sortOrder, so the joined code runs in that order; the button id is passed as a bound
        // parameter.
        List<Integer> ruleIds = QueryUtils
                .select("ruleId")
                .from(EntityNameConstants.BUTTONRULE)
                .where("buttonId=:btnid and isActive=1")
                .bind("btnid", buttonId)
                .orderBy("sortOrder")
                .getIntegerList();

        processRules(ruleIds, currentRecord, oldRecord);
        ContextUtils.addExecutionEvent(ExecutionEventFactory.end("processButtonRules", buttonId, currentRecord));
    }

    public static void processRules(List<Integer> ruleIds, EntityDTO currentRecord, EntityDTO oldRecord) {
        String joinedCode = joinRulesCode(ruleIds);
        // When no rule yields code, nothing is evaluated and no ServerDTO is built.
        if (CommonUtils.isEmpty(joinedCode)) return;
        ServerDTO serverDTO = new ServerDTO(currentRecord, oldRecord);
        serverDTO.set(Rule.RULE_SCRIPT_ARG_LOG, Rule.log);
        // Search fields are bound only when the context holds them, and through an unmodifiable
        // view so the script cannot change the map.
        ContextUtils.getSearchFieldsVar()
                .map(Collections::unmodifiableMap)
                .ifPresent(searchFields -> serverDTO.set("searchFields", searchFields));

        // All selected rules run in this single evaluation, sharing one ServerDTO.
        JavaInterpreter.evalBase(joinedCode, serverDTO, null);
    }

    public static String joinRulesCode(List<Integer> ruleIds) {
        List<String> codeBlocks = new ArrayList<>();
        ruleIds.forEach(ruleId -> {
            Rule rule = CacheManager.getInstance().getRule(ruleId);
            // getActive and getUI are never null, so the boolean expression cannot unbox a null. A
            // null, empty or "FALSE" condition excludes the rule, while "true" or any other text
            // includes it.
            if (
                    Boolean.TRUE.equals(
                            rule.getActive()
                            && !rule.getUI()
                            && !CommonUtils.isEmpty(rule.getCondition()))
                    && !"false".equalsIgnoreCase(rule.getCondition())
            ) {
                codeBlocks.add(wrapRuleToTryCatchBlock(rule));
            }
        });

        return CommonUtils.join(codeBlocks, "\n");
    }

    /**
     * Builds one rule's code: a header comment, a start event, the body from the rule type, then
     * an end event. Both events sit outside the if, so they are recorded even when the condition
     * is false at run time. The generated text uses the names record and ContextUtils, which the
     * interpreter context has to resolve.
     */
    public static String wrapRuleToTryCatchBlock(Rule rule) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("// RuleId: ")
                .append(rule.getRuleId())
                .append(" (shortName: ")
                .append(rule.getShortName())
                .append(")\n");
        // Repeats the filter of joinRulesCode so that a rule passed in directly also gets only a
        // comment when its condition is empty or "false".
        if (!CommonUtils.isEmpty(rule.getCondition()) && !"false".equalsIgnoreCase(rule.getCondition())) {
            stringBuilder
                    .append("\nContextUtils.addExecutionEvent(ru.ip.server.logging.ExecutionEventFactory.start(\"Rule\", ")
                    .append(rule.getRuleId())
                    .append(", record));\n");
            // A condition of "true" in any case drops the if and runs the body unconditionally.
            if (!"true".equalsIgnoreCase(rule.getCondition())) {
                // The condition text is pasted as-is, so it must be a valid boolean expression in
                // the script language.
                stringBuilder.append("if (")
                        .append(rule.getCondition())
                        .append(") {\n");
                // The rule type decides the body; DATE_VALIDATION adds nothing, so only the events
                // and the if remain.
                rule.getRuleType().buildCode(rule, stringBuilder);
                stringBuilder.append("\n}");
                stringBuilder
                        .append("\nContextUtils.addExecutionEvent(ru.ip.server.logging.ExecutionEventFactory.end(\"Rule\", ")
                        .append(rule.getRuleId())
                        .append(", record));\n");
            } else {
                rule.getRuleType().buildCode(rule, stringBuilder);
                stringBuilder
                        .append("\nContextUtils.addExecutionEvent(ru.ip.server.logging.ExecutionEventFactory.end(\"Rule\", ")
                        .append(rule.getRuleId())
                        .append(", record));\n");
            }

            return stringBuilder.toString();
        } else {
            // Excluded rules contribute only this comment line.
            stringBuilder.append("// Ignored: condition is null or false");
            return stringBuilder.toString();
        }
    }

}

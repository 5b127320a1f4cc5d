/*
 * Static helpers for the rules linked to entity types and buttons. They copy one entity type's
 * rule links to another type, list the active UI rules of a type (flat or grouped by event) and of
 * a button, and run a cached rule's script. Link rows are read and written through QueryUtils, and
 * rule objects are looked up through the CacheManager singleton. The class keeps no state besides
 * its logger and cannot be instantiated.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;

public class RuleUtils {
    private static final Log log = Log.getLogger(RuleUtils.class.getName());

    private RuleUtils() {
    }

    /**
     * Gives the target entity type a copy of every ENTITYRULE link of the source type. Each copy
     * keeps the source row's rule and event but gets a new relation. The copy runs only when the
     * target has no links yet.
     */
    public static void copyRuleList(Integer fromEntityTypeId, Integer toEntityTypeId) {
        log.info(" ----------------------- copyRuleList " + fromEntityTypeId + " -> " + toEntityTypeId + " -------------------");
        // Any existing link on the target, for any rule, cancels the whole copy, so a type's own
        // rules are never merged with inherited ones.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYRULE, "entityTypeId=" + toEntityTypeId)) {
            log.info("EntityType " + toEntityTypeId + " already has related rules. Skipping copy from " + fromEntityTypeId);
            return;
        }

        // Правила из родительской сущности (fromEntityTypeId)
        List<EntityDTO> eRuleRelationList = QueryUtils.select().
                from(EntityNameConstants.ENTITYRULE).
                where("entityTypeId=:_ed_id").
                bind("_ed_id", fromEntityTypeId).
                getRecordList();

        // Для каждого правила из родительской сущности (fromEntityTypeId) создадим такое же, но для новой сущности (toEntityTypeId)
        for (EntityDTO eRuleRelation : eRuleRelationList) {
            // Counts target links with the same rule and event. If the source holds two rows with
            // ruleId 5 and eventId 2, the first is inserted; once that insert is visible, the
            // second row counts 1 and is skipped.
            int cnt = QueryUtils.select().
                    from(EntityNameConstants.ENTITYRULE).
                    where("entityTypeId=:_ed_id and ruleId=:_r_id and eventId=:_ev_id").
                    bind("_ed_id", toEntityTypeId).
                    bind("_r_id", eRuleRelation.getAsInteger("RULEID")).
                    bind("_ev_id", eRuleRelation.getAsInteger("EVENTID")).
                    getCount();
            if (cnt == 0) {
                try {
                    // The source row is cloned and then modified, so it stays unchanged. Clearing
                    // relationId makes doInsert create a new key instead of reusing the source
                    // row's key.
                    EntityDTO newItem = eRuleRelation.clone();
                    newItem.set("relationId", null);
                    newItem.set("entityTypeId", toEntityTypeId);
                    newItem.doInsert();
                } catch (Exception e) {
                    // A failed insert is only logged. The loop goes on with the remaining rows,
                    // and the caller gets no exception.
                    log.error(String.format("Failed copy entityRule %s to entityTypeId=%s", eRuleRelation, toEntityTypeId));
                }
            }
        }
    }

    /**
     * Returns cached Rule objects for the type's UI rules, in link sort_order. Both the link and
     * the rule must be active. A null type id returns an empty list without querying.
     */
    @Deprecated
    public static List<Rule> getUIRuleList(Integer entityTypeId) {
        List<Rule> uiRuleList = new ArrayList<>();
        if (entityTypeId == null) {
            return uiRuleList;
        }
        List<Integer> ruleIds = QueryUtils.selectSql("select r.rule_id from system.ipentitytype_iprule etr " +
                "join system.iprule r on etr.rule_id=r.rule_id " +
                "where etr.entitytype_id=:entitytypeid " +
                "and etr.is_active=1 " +
                "and r.is_active=1 " +
                "and is_ui=1 " +
                "order by etr.sort_order").bind("entitytypeid", entityTypeId).getIntegerList();
        for (Integer ruleId : ruleIds) {
            uiRuleList.add(CacheManager.getInstance().getRule(ruleId));
        }
        return uiRuleList;
    }

    /**
     * Maps each event key from the cache's UI rule ids to RuleDto objects, keeping each list's
     * order. Every id is resolved through the cache and converted with Rule.toRuleDto. No database
     * query is made here.
     */
    public static Map<String, List<RuleDto>> getUIEventRules(Integer entityTypeId) {
        return CacheManager.getInstance().getEntityRuleUI(entityTypeId).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream()
                        .map(ruleId -> CacheManager.getInstance().getRule(ruleId))
                        .map(Rule::toRuleDto)
                        .collect(Collectors.toList())));
    }

    /**
     * Splits the type's active UI rules into two lists, keyed "onDisplay" and "onDataChange". A
     * non-null id always yields both keys, possibly with empty lists; a null id yields an empty
     * map with no keys.
     */
    public static Map<String, List<Integer>> getUIEventRuleIds(Integer entityTypeId) {
        Map<String, List<Integer>> eventRules = new HashMap<>();
        if (entityTypeId == null) {
            return eventRules;
        }
        List<Integer> onDisplayRules = new ArrayList<>();
        List<Integer> onDataChangeRules = new ArrayList<>();
        // Rule id and event id come back joined as one string such as "12;3", so one string list
        // carries both values.
        List<String> ruleEventIds = QueryUtils.selectSql("select concat(r.rule_id, ';', etr.event_id) eventrule from system.ipentitytype_iprule etr " +
                        "join system.iprule r on etr.rule_id=r.rule_id " +
                        "where etr.entitytype_id=:entitytypeid " +
                        "and etr.is_active=1 " +
                        "and r.is_active=1 " +
                        "and is_ui=1 " +
                        "order by etr.sort_order")
                .bind("entitytypeid", entityTypeId).getStringList();
        for (String ruleEventId : ruleEventIds) {
            String[] ruleEvent = ruleEventId.split(";");
            Integer ruleId = CastUtils.getIntegerValue(ruleEvent[0]);
            Integer eventId = CastUtils.getIntegerValue(ruleEvent[1]);
            // Only the UI_ON_DISPLAY event is tested. Every other event id goes to onDataChange:
            // with "12;3", rule 12 lands in onDisplay only if 3 equals that event.
            if (CommonUtils.isSame(EventType.UI_ON_DISPLAY, eventId)) {
                onDisplayRules.add(ruleId);
            } else {
                onDataChangeRules.add(ruleId);
            }
        }
        eventRules.put("onDisplay", onDisplayRules);
        eventRules.put("onDataChange", onDataChangeRules);
        return eventRules;
    }

    /**
     * Collects active UI rule ids from two sources: rules linked to the button directly, and rules
     * of the workflow transition the button is bound to. SQL UNION removes ids found in both. With
     * no ORDER BY, the order is unspecified. A null button id returns an empty list.
     */
    public static List<Integer> getButtonUIRulesId(Integer buttonId) {
        if (buttonId == null) {
            return new ArrayList<>();
        }

        return QueryUtils.selectSql("select br.rule_id from system.ipbuttonrule br " +
                        "join system.iprule r on br.rule_id = r.rule_id " +
                        "where br.is_active=1 and r.is_active=1 and r.is_ui=1 and br.button_id=:buttonid " +
                        "union " +
                        "select tr.rule_id from system.ipworkflowtransitionrule tr " +
                        "join system.ipworkflowtransition t on t.workflowtransition_id = tr.workflowtransition_id " +
                        "join system.iprule r on tr.rule_id = r.rule_id " +
                        "join system.ipbutton b on b.workflowtransition_id = t.workflowtransition_id " +
                        "where tr.is_active=1 and r.is_active=1 and r.is_ui=1 and b.button_id=:buttonid")
                .bind("buttonid", buttonId).getIntegerList();
    }

    /**
     * Takes the rule from the cache and evaluates its script against the current record and the
     * previous record.
     */
    public static void executeRule(int ruleId, EntityDTO entityDTO, EntityDTO oldRecord) {
        Rule rule = CacheManager.getInstance().getRule(ruleId);
        rule.evalScript(entityDTO, oldRecord);
    }
}

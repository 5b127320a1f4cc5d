/*
 * Holds an immutable snapshot of one wizard_transition row plus the ids of its active rules,
 * loaded once in the constructor. The doNotShow and transition-possibility conditions are Java
 * code evaluated on demand against a ServerDTO, and an empty condition or a failing evaluation
 * counts as false. Rule ids are resolved through the cache when requested, filtered by their
 * execute-after flag and sorted by order of execution.
 */
package ru.ip.server.logic.wizard;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * WizardTransition instance.
 */
public class WizardTransition {

    public static final String WIZARD_ID = "wizard_id";
    public static final String WIZARD_TRANSITION_ID = "wizard_transition_id";

    private final static Log log = Log.getLogger(WizardTransition.class);

    private final Integer wizardTransitionId;
    private final String shortName;
    private final String displayName;
    private final WizardStepType wizardTransitionType;
    private final Integer wizardTransitionOrder;
    private final Integer fromStepId;
    private final Integer toStepId;
    private final Integer wizardId;
    private final Boolean isLast;
    /**
     * Java condition text; a missing column value is replaced by the text "true".
     */
    private final String doNotShow;
    /**
     * Java condition text; left null when the column is empty, which compileBooleanJavaCodeField
     * treats as false.
     */
    private final String isTransitionPossibility;
    private final List<Integer> transitionRules;

    public WizardTransition(Integer wizardTransitionId) {
        this(QueryUtils.getRecordById("wizard_transition", wizardTransitionId));
    }

    public WizardTransition(EntityDTO wizardTransitionDto) {
        this.wizardTransitionId = wizardTransitionDto.getKeyValue();
        this.shortName = wizardTransitionDto.getShortName();
        this.displayName = wizardTransitionDto.getAsString("displayname");
        this.wizardTransitionType = WizardStepType
                .fromString(wizardTransitionDto.getAsString("wizard_transition_type"));
        this.wizardTransitionOrder = wizardTransitionDto.getAsInteger("transition_order");
        this.fromStepId = wizardTransitionDto.getAsInteger("from_step_id");
        this.toStepId = wizardTransitionDto.getAsInteger("to_step_id");
        this.wizardId = wizardTransitionDto.getAsInteger("wizard_id");
        // A missing is_last_transition value counts as false.
        this.isLast = wizardTransitionDto.getAsBooleanNullSub("is_last_transition", false);
        this.doNotShow = CommonUtils.nullSub(wizardTransitionDto.getAsString("donotshow"), "true");
        this.isTransitionPossibility = wizardTransitionDto.getAsString("is_transition_possibility");
        // Must run after wizardTransitionId is set because fillRules binds it into the query.
        this.transitionRules = fillRules();
    }

    public Integer getWizardTransitionId() {
        return wizardTransitionId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean isLast() {
        return isLast;
    }

    public WizardStepType getWizardTransitionType() {
        return wizardTransitionType;
    }

    public Integer getWizardTransitionOrder() {
        return wizardTransitionOrder;
    }

    public Integer getFromStepId() {
        return fromStepId;
    }

    public Integer getToStepId() {
        return toStepId;
    }

    public Integer getWizardId() {
        return wizardId;
    }

    public Boolean getDoNotShow(ServerDTO serverDTO) {
        return compileBooleanJavaCodeField(this.doNotShow, serverDTO);
    }


    public Boolean getTransitionPossibility(ServerDTO serverDTO) {
        return compileBooleanJavaCodeField(this.isTransitionPossibility, serverDTO);
    }

    /**
     * Получаем правила перехода по параметру выполнения
     *
     * @param executeAfterTransition параметр выполнения
     * @return список идентификаторов отфильтрованных и отсортированных правил
     */
    public List<Integer> getTransitionsRuleIdByExecuteFilter(boolean executeAfterTransition) {
        // E.g. rules with orders 3 and 1 whose flag matches the argument give the id of the
        // order-1 rule first; rules with the other flag are dropped.
        return this.transitionRules.stream()
                .map(id -> CacheManager.getInstance().getWizardTransitionRuleByIdOrName(id))
                .filter(rule -> rule.isExecuteAfterTransition() == executeAfterTransition)
                .sorted(Comparator.comparingInt(WizardTransitionRule::getOrderOfExecution))
                .map(WizardTransitionRule::getRuleId)
                .collect(Collectors.toList());
    }

    private Boolean compileBooleanJavaCodeField(String condition, ServerDTO serverDTO) {
        // Empty code returns false without invoking the interpreter.
        if (CommonUtils.isEmpty(condition)) {
            return false;
        }

        try {
            // A null result from the interpreter also counts as false.
            return CommonUtils.nullSub(JavaInterpreter.evalCondition(condition, serverDTO), false);
        } catch (Exception e) {
            log.error(e.getMessage());
            ContextUtils.addMessage(e.getMessage());
            return false;
        }
    }

    /**
     * Ids of active rules attached to this transition, read once at construction.
     */
    private List<Integer> fillRules() {
        return QueryUtils.select()
                .from("wizard_transition_rule")
                .where("wizard_transition_id = :wtid and is_active = 1")
                .bind("wtid", this.wizardTransitionId)
                .getIds();
    }
}

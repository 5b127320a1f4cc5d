/*
 * Loads a wizard definition by id or short name and throws IllegalArgumentException when no such
 * row exists. It keeps only the ids of the wizard's active steps and transitions; getSteps and
 * getTransitions resolve them through CacheManager on every call and return freshly built maps
 * keyed by id. findAutomaticTransition searches those transitions for an automatic one between two
 * given steps.
 */
package ru.ip.server.logic.wizard;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Wizard instance
 */
public class Wizard {

    private final Integer wizardId;
    private final String shortName;
    private final String displayName;
    /**
     * Ids only; WizardStep objects are taken from the cache each time getSteps is called.
     */
    private final List<Integer> steps;
    private final List<Integer> transitions;

    public Wizard(Integer wizardId) {
        this.wizardId = wizardId;

        EntityDTO wizardDto = QueryUtils.select()
                .from("wizard")
                .whereId(wizardId)
                .getRecord();

        if (CommonUtils.isEmpty(wizardDto)) {
            throw new IllegalArgumentException("Wizard with wizardId=" + wizardId + " not found.");
        }

        this.shortName = wizardDto.getShortName();
        this.displayName = wizardDto.getAsString("displayName");
        // Both lists are filled after wizardId is known because getCoupledEntityIdList binds it;
        // in the short-name constructor this is why the id is read from the row first.
        this.steps = getCoupledEntityIdList("wizard_step");
        this.transitions = getCoupledEntityIdList("wizard_transition");
    }


    public Wizard(String wizardShortName) {
        this.shortName = wizardShortName;

        EntityDTO wizardDto = QueryUtils.select()
                .from("wizard")
                .whereShortName(shortName)
                .getRecord();

        if (CommonUtils.isEmpty(wizardDto)) {
            throw new IllegalArgumentException("Wizard with shortName=" + shortName + " not found.");
        }

        // Set before the step and transition lists, which query by this id.
        this.wizardId = wizardDto.getKeyValue();
        this.displayName = wizardDto.getAsString("displayName");
        this.steps = getCoupledEntityIdList("wizard_step");
        this.transitions = getCoupledEntityIdList("wizard_transition");
    }

    public Integer getWizardId() {
        return wizardId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<Integer, WizardStep> getSteps() {
        return steps.stream()
                .map(id -> CacheManager.getInstance().getWizardStepByIdOrName(id))
                .collect(Collectors.toMap(WizardStep::getWizardStepId, Function.identity()));
    }

    public Map<Integer, WizardTransition> getTransitions() {
        return transitions.stream()
                .map(id -> CacheManager.getInstance().getWizardTransitionByIdOrName(id))
                .collect(Collectors.toMap(WizardTransition::getWizardTransitionId, Function.identity()));
    }

    /**
     * Поиск возможных автоматических переходов
     *
     * @param fromStepId id шага с которого автоматически происходит переход
     * @param toStepId   id шага на который автоматически происходит переход
     */
    public Optional<WizardTransition> findAutomaticTransition(Integer fromStepId, Integer toStepId) {
        // Returns the first AUTOMATIC transition whose from and to steps both match, or an empty
        // Optional when none does.
        return this.getTransitions().values().stream()
                .filter(transition -> transition.getWizardTransitionType().equals(WizardStepType.AUTOMATIC))
                .filter(transition -> transition.getFromStepId().equals(fromStepId))
                .filter(transition -> transition.getToStepId().equals(toStepId))
                .findFirst();
    }

    /**
     * Selects ids of active rows of the given table that belong to this wizard.
     */
    private List<Integer> getCoupledEntityIdList(String entityTypeName) {
        return QueryUtils.select()
                .from(entityTypeName)
                .where("wizard_id = :wid and is_active = 1")
                .bind("wid", wizardId)
                .getIds();
    }
}

/*
 * Handles "wizard_transition_rule" rows one level below transitions: each event refreshes or
 * evicts the rule in WizardTransitionRuleCache, then refreshes its transition in
 * WizardTransitionCache by "wizard_transition_id". Unlike the transition updater, it does not go
 * on to refresh WizardCache.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.wizard.WizardTransitionCache;
import ru.ip.server.cache.wizard.WizardTransitionRuleCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see WizardTransitionRuleCache
 * @see WizardTransitionCache
 */
public final class WizardTransitionRuleCacheUpdater extends CacheUpdaterClass {

    public WizardTransitionRuleCacheUpdater() {
        super("wizard_transition_rule");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        WizardTransitionRuleCache.getInstance().refreshByEntity(entity);
        WizardTransitionCache.getInstance().refresh(entity.getAsInteger("wizard_transition_id"));
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        WizardTransitionRuleCache.getInstance().refreshByEntity(entity);
        WizardTransitionCache.getInstance().refresh(entity.getAsInteger("wizard_transition_id"));
    }

    /**
     * Deletion still refreshes the parent transition, using the id held by the deleted row.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        WizardTransitionRuleCache.getInstance().removeByEntity(entity);
        WizardTransitionCache.getInstance().refresh(entity.getAsInteger("wizard_transition_id"));
    }
}

/*
 * Handles "wizard_transition" rows in two steps per event: the transition is refreshed or evicted
 * in WizardTransitionCache, then the owning wizard is refreshed in WizardCache by the row's
 * "wizard_id".
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.cache.wizard.WizardTransitionCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.wizard.WizardTransitionCache, ru.ip.server.cache.wizard.WizardCache
 */
public final class WizardTransitionCacheUpdater extends CacheUpdaterClass {

    public WizardTransitionCacheUpdater() {
        super("wizard_transition");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        WizardTransitionCache.getInstance().refreshByEntity(entity);
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        WizardTransitionCache.getInstance().refreshByEntity(entity);
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }

    /**
     * On delete the transition is evicted first, and the parent wizard is still refreshed by the
     * id read from the deleted row.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        WizardTransitionCache.getInstance().removeByEntity(entity);
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }

}

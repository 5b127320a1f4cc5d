/*
 * Keeps wizard step data consistent across two caches: each change to a "wizard_step" row first
 * refreshes or evicts the step in WizardStepCache, then refreshes the owning wizard in WizardCache
 * by the row's "wizard_id".
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.cache.wizard.WizardStepCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.wizard.WizardStepCache,ru.ip.server.cache.wizard.WizardCache
 */
public final class WizardStepCacheUpdater extends CacheUpdaterClass {

    public WizardStepCacheUpdater() {
        super("wizard_step");
    }

    /**
     * The same two-step order holds for all three events; only the first call differs, refresh
     * versus remove.
     */
    @Override
    public void onCreate(EntityDTO entity) {
        WizardStepCache.getInstance().refreshByEntity(entity);
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        WizardStepCache.getInstance().refreshByEntity(entity);
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }

    @Override
    public void onDelete(EntityDTO entity) {
        WizardStepCache.getInstance().removeByEntity(entity);
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }

}

/*
 * Mirrors "wizard" table changes into WizardCache: created and updated rows are refreshed from the
 * row itself, deleted rows are evicted.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.wizard.WizardCache
 */
public final class WizardCacheUpdater extends CacheUpdaterClass {

    public WizardCacheUpdater() {
        super("wizard");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        WizardCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        WizardCache.getInstance().refreshByEntity(entity);
    }

    /**
     * Step and transition entries of the wizard are not touched here.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        WizardCache.getInstance().removeByEntity(entity);
    }

}

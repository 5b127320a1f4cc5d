/*
 * Mirrors changes to the "FIELDFORMAT" table into FieldFormatCache: updates refresh the row's
 * entry, deletes evict it.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.FieldFormatCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.FieldFormatCache
 */
public final class FieldFormatCacheUpdater extends CacheUpdaterClass {
    public FieldFormatCacheUpdater() {
        super("FIELDFORMAT");
    }

    /**
     * New field formats are not pushed into FieldFormatCache by this updater; creation is a no-op.
     */
    @Override
    public void onCreate(EntityDTO entity) {
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        FieldFormatCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        FieldFormatCache.getInstance().removeByEntity(entity);
    }

}

/*
 * For any change to a sys_display_color_relation row, reloads the description of the display the
 * row points to and drops that display's API v2 metadata.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;

public final class DisplayColorRelationCacheUpdater extends CacheUpdaterClass {

    public DisplayColorRelationCacheUpdater() {
        super("sys_display_color_relation");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        update(entity);
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        update(entity);
    }

    private void update(EntityDTO entity) {
        // The row names its display through the string field display. Looking that up in
        // DisplayDescriptionCache gives the numeric display id that keys both caches below.
        Integer displayId = DisplayDescriptionCache.getInstance().get(entity.getAsString("display")).getDisplayId();
        DisplayDescriptionCache.getInstance().refresh(displayId);
        APIv2MetadataCache.getInstance().removeByDisplayId(displayId);
    }
}

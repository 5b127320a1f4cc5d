/*
 * Keeps ButtonCache in step with the button and buttonrule tables. Create or update refreshes the
 * affected entry and delete removes it. Rows from both tables are passed unchanged to the same
 * ButtonCache calls.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.ButtonCache;
import ru.ip.server.entity.EntityDTO;

public final class ButtonCacheUpdater extends CacheUpdaterClass {

    public ButtonCacheUpdater() {
        super(Stream.of("button", "buttonrule").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        ButtonCache.getInstance().refreshByEntity(entity);
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        ButtonCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        ButtonCache.getInstance().removeByEntity(entity);
    }
}

/*
 * Base for table-change handlers. Each subclass names the tables it watches and implements
 * onCreate, onUpdate and onDelete, which receive the changed row as an EntityDTO.
 */
package ru.ip.server.cache.reflection;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public abstract class CacheUpdaterClass {

    /**
     * Holds the names as converted by CommonUtils.toSystemCase, not as subclasses spelled them.
     * Compare against getTables only with names converted the same way.
     */
    private final Set<String> tables;

    public CacheUpdaterClass(String table) {
        this(Collections.singletonList(table));
    }

    public CacheUpdaterClass(List<String> tables) {
        this.tables = tables.stream().map(CommonUtils::toSystemCase).collect(Collectors.toSet());
    }

    public abstract void onCreate(EntityDTO entityDTO);

    public abstract void onUpdate(EntityDTO entityDTO);

    public abstract void onDelete(EntityDTO entityDTO);

    public Set<String> getTables() {
        return tables;
    }


}

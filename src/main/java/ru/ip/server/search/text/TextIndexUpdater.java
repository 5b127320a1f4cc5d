/*
 * Write side of the text index: creating and dropping an index per entity type, and adding,
 * bulk-adding and removing documents.
 */
package ru.ip.server.search.text;

import java.util.HashMap;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;

public interface TextIndexUpdater {

    void createIndex(EntityDescription entityDescription);

    void dropIndex(EntityDescription entityDescription);

    void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO);

    /**
     * Looks up the entity description from the record's own entity type, so callers need not pass
     * it.
     */
    default void indexRecord(EntityDTO entityDTO) {
        indexRecord(CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId()), entityDTO);
    }

    void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart whereClause);

    void removeRecord(EntityDescription entityDescription, Integer entityId);


    /**
     * Order matters here: the index is dropped and recreated empty, then refilled from every
     * record, because the "1=1" condition matches all rows.
     */
    default void fullReindex(EntityDescription entityDescription) {
        dropIndex(entityDescription);
        createIndex(entityDescription);
        indexRecordsByQuery(entityDescription, new QueryWherePart("1=1", new HashMap<>()));
    }

}

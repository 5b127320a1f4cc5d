/*
 * Sends index maintenance requests for an entity to the Lucene-backed service of that entity's
 * workspace. The service is fetched from the shared per-workspace cache on every call. Index
 * creation does nothing here. Drops, single-record indexing, query-driven bulk indexing and
 * removals are passed on, and the where-part is split into its SQL text and bindings.
 */
package ru.ip.server.search.text;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;

public class LuceneIndexUpdater implements TextIndexUpdater {

    @Override
    public void createIndex(EntityDescription entityDescription) {

    }

    @Override
    public void dropIndex(EntityDescription entityDescription) {
        LuceneService luceneService = TextIndexEngineCache.getInstance().get(entityDescription.getWorkspaceId());
        luceneService.dropIndex(entityDescription);
    }

    @Override
    public void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {
        LuceneService luceneService = TextIndexEngineCache.getInstance().get(entityDescription.getWorkspaceId());
        luceneService.indexRecord(entityDTO);
    }

    @Override
    public void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart) {
        LuceneService luceneService = TextIndexEngineCache.getInstance().get(entityDescription.getWorkspaceId());
        luceneService.indexRecordsByQuery(entityDescription, queryWherePart.getWhereQuery(), queryWherePart.getBindings());
    }

    @Override
    public void removeRecord(EntityDescription entityDescription, Integer entityId) {
        LuceneService luceneService = TextIndexEngineCache.getInstance().get(entityDescription.getWorkspaceId());
        // Removal goes by the tag built from entity type id and entity id, which is the key
        // indexRecord replaces documents under.
        luceneService.removeRecord(entityDescription.getEntityTypeId(), entityId);
    }

}

/*
 * Defines the search side of the text index, with per-index search, id-only search and search
 * across several entity types. The global form without types works out for itself which entity
 * types to search before calling the implementation.
 */
package ru.ip.server.search.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public interface TextIndexSearcher {
    List<TextSearchResult> search(String indexName, TextSearchQuery textSearchQuery);

    /**
     * Keeps the order returned by search and drops the type and score of each hit.
     */
    default List<Integer> searchIds(String indexName, TextSearchQuery textSearchQuery) {
        return search(indexName, textSearchQuery).stream().map(TextSearchResult::getDocId).collect(Collectors.toList());
    }

    List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptions, String searchQuery);

    default List<TextSearchResult> searchGlobal(String searchQuery) {
        // Searches the entity types of the current workspace and of the system workspace that have
        // text search switched on.
        List<Integer> textIndexedEntityTypeIds = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("workspaceId in (:_ws_ids) and isTextSearchOn=1")
                .bind("_ws_ids", Arrays.asList(ContextUtils.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID))
                .getIds();
        // With no such types, an empty list is returned and the implementation is never called.
        if (CommonUtils.isEmpty(textIndexedEntityTypeIds)) {
            return new ArrayList<>();
        }

        List<EntityDescription> entityDescriptions = textIndexedEntityTypeIds.stream()
                .map(id -> CacheManager.getInstance().getEntityDescription(id))
                .collect(Collectors.toList());

        return searchGlobal(entityDescriptions, searchQuery);
    }
}

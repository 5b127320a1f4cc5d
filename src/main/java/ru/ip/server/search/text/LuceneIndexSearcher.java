/*
 * Sends text searches to the LuceneService that TextIndexEngineCache holds for a workspace id. A
 * single-table search uses the table's own workspace and picks phrase mode or per-field mode from
 * the query. A global search first groups the descriptions by workspace, then runs one
 * searchTextGlobal per workspace and concatenates the results.
 */
package ru.ip.server.search.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CommonUtils;

/**
 * Delegates to the LuceneService of the workspace whose index holds the table's records, that of its entity type
 * (LuceneIndexUpdater).
 */
public class LuceneIndexSearcher implements TextIndexSearcher {
    @Override
    public List<TextSearchResult> search(String tableName, TextSearchQuery textSearchQuery) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        // The table's description must be in the cache, and its workspace must have a service in
        // the engine cache.
        LuceneService luceneService = TextIndexEngineCache.getInstance().get(entityDescription.getWorkspaceId());
        // A phrase is looked for in every text field of the table, as the Elasticsearch provider does.
        if (!CommonUtils.isEmpty(textSearchQuery.getSearchPhrase())) {
            return luceneService.searchTextGlobal(textSearchQuery.getSearchPhrase(), Collections.singletonList(entityDescription));
        }
        // With no phrase, only the per-field map is used.
        return luceneService.searchText(entityDescription, textSearchQuery.getTextByFields());
    }

    @Override
    public List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase) {
        // Results come in the iteration order of a HashMap keyed by workspace id, so the order of
        // the groups is not fixed. Within a group, the input order of the descriptions is kept.
        Map<Integer, List<EntityDescription>> entityDescriptionsByWorkspace = entityDescriptionsByWorkspaceId(entityDescriptionList);
        List<TextSearchResult> searchResults = new ArrayList<>();
        entityDescriptionsByWorkspace.forEach((wsId, wsEntityDescriptions) -> {
            LuceneService luceneService = TextIndexEngineCache.getInstance().get(wsId);
            searchResults.addAll(luceneService.searchTextGlobal(searchPhrase, wsEntityDescriptions));
        });
        return searchResults;
    }

    /**
     * For example, descriptions A (workspace 1), B (workspace 2) and C (workspace 1) give {1:[A,
     * C], 2:[B]}.
     */
    private Map<Integer, List<EntityDescription>> entityDescriptionsByWorkspaceId(List<EntityDescription> entityDescriptionList) {
        Map<Integer, List<EntityDescription>> wsIdMap = new HashMap<>();
        entityDescriptionList.forEach(entityDescription -> {
            if (wsIdMap.containsKey(entityDescription.getWorkspaceId())) {
                wsIdMap.get(entityDescription.getWorkspaceId()).add(entityDescription);
            }
            else {
                List<EntityDescription> wsEntityDescriptions = new ArrayList<>();
                wsEntityDescriptions.add(entityDescription);
                wsIdMap.put(entityDescription.getWorkspaceId(), wsEntityDescriptions);
            }
        });
        return wsIdMap;
    }
}

/*
 * Runs full-text search across entity types that have text search switched on in the current
 * workspace or the system workspace. The request path first resolves the allowed entity
 * descriptions, optionally narrowed to the requested table names. It then runs searchGlobal with
 * the phrase and turns hits into result DTOs. Each DTO carries a details view name, localized
 * entity name, record id, title, score and context. Results are sorted by descending score, and
 * the list of every searchable table is attached as tags. The display-based entry point returns a
 * response without results.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.GlobalSearchRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.GlobalSearchResponse;
import ru.ip.server.rest.v2.response.dto.GlobalSearchResultDTO;
import ru.ip.server.search.text.TextIndexSearcherFactory;
import ru.ip.server.search.text.TextSearchResult;
import ru.ip.server.search.text.TextSearchResultUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.QueryUtils;

public class GlobalSearchDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        GlobalSearchResponse globalSearchResponse = new GlobalSearchResponse(displayDescription);
        return globalSearchResponse;
    }

    public ApiV2Response getData(GlobalSearchRequest globalSearchRequest) {
        List<EntityDescription> entityDescriptionList = getSupportedTextSearchTables(globalSearchRequest.getTableNames());
        List<TextSearchResult> searchResults = TextIndexSearcherFactory.getIndexSearcher().searchGlobal(entityDescriptionList, globalSearchRequest.getSearchPhrase());

        List<GlobalSearchResultDTO> responseItems = testSearchResults2responseItems(searchResults);

        GlobalSearchResponse searchResponse = new GlobalSearchResponse();
        // Sorting is by score from high to low across all entity types, so hits from different
        // tables interleave: scores 0.4, 2.1 and 1.0 come out as 2.1, 1.0, 0.4.
        searchResponse.setContents(responseItems.stream().sorted(Comparator.comparing(GlobalSearchResultDTO::getScore).reversed()).collect(Collectors.toList()));
        // The tags list every searchable table regardless of the tableNames filter applied to the
        // search.
        searchResponse.setTableNames(getAllSupportedTextSearchTableTags());
        return searchResponse;
    }

    private List<GlobalSearchResultDTO> testSearchResults2responseItems(List<TextSearchResult> searchResults) {
        // Hits are grouped per entity type, so the entity description, details display and titles
        // are fetched once per type rather than once per hit.
        Map<Integer, List<TextSearchResult>> resultsByEntityTypeId = TextSearchResultUtils.groupByEntityTypeId(searchResults);
        List<GlobalSearchResultDTO> responseItems = new ArrayList<>();
        resultsByEntityTypeId.forEach((entityTypeId, results) -> {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            String localizedEntityName = LocalizationService.getInstance().getLocalizedName(entityDescription);

            // The viewName of the type's default details display is copied into every result of
            // that type.
            EntityDTO detailsDisplay = DisplayUtils.getDisplaySettings(entityTypeId, ViewType.DETAILS, ViewUsageType.DEFAULT);
            String detailsViewName = detailsDisplay.getAsString("viewName");

            List<Integer> ids = results.stream().map(TextSearchResult::getDocId).collect(Collectors.toList());
            // One query per type maps the hit ids to their display names. A hit whose id is not
            // found there gets a null title.
            Map<Integer, String> idTitleMap = QueryUtils.select().from(entityDescription).whereIds(ids).getMapIntStr(entityDescription.getKeyFieldName(), FieldNameConstants.DISPLAY_NAME);
            results.forEach(sResult -> responseItems.add(new GlobalSearchResultDTO(detailsViewName, localizedEntityName, sResult.getDocId(), idTitleMap.get(sResult.getDocId()), sResult.getScore(), sResult.getContext())));
        });
        return responseItems;
    }

    private List<String> getAllSupportedTextSearchTableTags() {
        // The workspace filter here matches the one in getSupportedTextSearchTables: the current
        // workspace plus the system workspace, with isTextSearchOn=1.
        List<Integer> ids = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("workspaceId in (:_ws_ids) and isTextSearchOn=1")
                .bind("_ws_ids", Arrays.asList(new Integer[]{ContextUtils.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID})).getIds();
        List<EntityDescription> entityDescriptions = ids.stream().map(id -> CacheManager.getInstance().getEntityDescription(id)).collect(Collectors.toList());
        // Each tag combines the table name with the localized entity name via appendDisplayValue.
        return entityDescriptions.stream().map(entityDescription ->
                PresentationUtils.appendDisplayValue(
                        entityDescription.getTableName(),
                        LocalizationService.getInstance().getLocalizedName(entityDescription)))
                .collect(Collectors.toList());
    }

    private List<EntityDescription> getSupportedTextSearchTables(List<String> tableNames) {
        SimpleQuery simpleQuery = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("workspaceId in (:_ws_ids) and isTextSearchOn=1")
                .bind("_ws_ids", Arrays.asList(new Integer[]{ContextUtils.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID}));
        // An empty list of table names leaves the search open to every searchable table.
        if (!CommonUtils.isEmpty(tableNames)) {
            // The requested names are bound as a STRING list, and tables missing from it are
            // dropped from the search.
            simpleQuery.andWhere("tableName in (:_t_names)").bind("_t_names", tableNames, SystemDataType.STRING);
        }
        List<Integer> entityTypeIds = simpleQuery.getIds();
        return entityTypeIds.stream().map(etId -> CacheManager.getInstance().getEntityDescription(etId)).collect(Collectors.toList());
    }
}

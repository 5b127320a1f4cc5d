/*
 * Sends text search to an external HTTP service. For each entity, it posts a JSON body with the
 * search phrase and a one-element list of the table name to baseUrl + "/search/", then turns the
 * returned JSON array of hits into results for that entity type. Global search sends one request
 * per entity and orders the merged list through TextSearchResultUtils.orderByScore. All
 * TextIndexUpdater methods have empty bodies, so this class changes no index.
 */
package ru.ip.server.search.text;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.JSONUtils;

public class NeuralNetworkSearchService implements TextIndexSearcher, TextIndexUpdater {

    private static final Log log = Log.getLogger(NeuralNetworkSearchService.class);

    /**
     * Service root; the no-argument constructor takes it from SystemProperties.
     */
    private final String baseUrl;

    public NeuralNetworkSearchService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public NeuralNetworkSearchService() {
        this(SystemProperties.getInstance().getTextSearchEngineUrl());
    }

    @Override
    public List<TextSearchResult> search(String tableName, TextSearchQuery textSearchQuery) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return search(entityDescription, textSearchQuery);
    }

    /**
     * Any failure, whether a network error, a bad status or unparsable JSON, is logged and turns
     * into an empty list, so callers see no hits rather than an exception.
     */
    private List<TextSearchResult> search(EntityDescription entityDescription, TextSearchQuery textSearchQuery) {
        Map<String, Object> searchRequest = new HashMap<>();
        searchRequest.put("request", textSearchQuery.getSearchPhrase());
        searchRequest.put("types", Collections.singletonList(entityDescription.getTableName()));
        String searchRequestJson = JSONUtils.map2json(searchRequest);
        try {
            Request request = Request.Post(baseUrl + "/search/")
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(searchRequestJson, StandardCharsets.UTF_8));
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            // Statuses above 299 count as failures, and the response body goes into the message
            // that the catch below logs.
            if (statusCode > 299) {
                throw new ServerException(statusCode + ": " + EntityUtils.toString(response.getEntity()));
            }
            String respJson = EntityUtils.toString(response.getEntity());
            return getTextSearchResultsFromResponse(entityDescription, respJson);
        } catch (Exception e){
            log.error("Failed to searchIdsByQueryString: indexName="+entityDescription.getTableName()+", queryString="+searchRequestJson, e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase) {
        List<TextSearchResult> searchResults = new ArrayList<>();
        TextSearchQuery textSearchQuery = new TextSearchQuery();
        textSearchQuery.setSearchPhrase(searchPhrase);
        // Requests run one after another in list order; an entity whose request fails adds nothing
        // to the merged list.
        entityDescriptionList.forEach(entityDescription -> searchResults.addAll(search(entityDescription, textSearchQuery)));
        return TextSearchResultUtils.orderByScore(searchResults);
    }

    @Override
    public void createIndex(EntityDescription entityDescription) {

    }

    @Override
    public void dropIndex(EntityDescription entityDescription) {

    }

    @Override
    public void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {

    }

    @Override
    public void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart) {

    }

    @Override
    public void removeRecord(EntityDescription entityDescription, Integer entityId) {

    }

    private static List<TextSearchResult> getTextSearchResultsFromResponse(EntityDescription entityDescription, String responseJson) {
        List<TextSearchResult> searchResults = new ArrayList<>();
        // The response must be a top-level JSON array whose elements carry an int "id", a float
        // "score" and a string "context". A missing key throws, which search turns into an empty
        // list for that entity.
        JSONArray hits = new JSONArray(responseJson);
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hitInfo = hits.getJSONObject(i);
            searchResults.add(new TextSearchResult(
                    entityDescription.getEntityTypeId(),
                    hitInfo.getInt("id"),
                    hitInfo.getFloat("score"),
                    hitInfo.getString("context")
            ));
        }
        return searchResults;
    }

}

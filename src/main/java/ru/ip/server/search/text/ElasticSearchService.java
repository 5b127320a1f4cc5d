/*
 * Keeps and queries one Elasticsearch index per workspace and table, using REST calls made with
 * the Apache HttpClient fluent API and JSON bodies built from maps. Index names come from
 * generateIndexName. createIndex sends an HTML-stripping analyzer, and mappings for the table's
 * STRING and TEXT physical fields, in one PUT. Records are written as documents keyed by entity
 * id, either one at a time or by scrolling a database query. Searches build a multi_match request
 * for a phrase or a query_string request for per-field text, POST it to _search, and turn the hits
 * into TextSearchResult objects. Index operations throw ServerException on any status above 299;
 * searches log the failure and return an empty list.
 */
package ru.ip.server.search.text;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;

public class ElasticSearchService implements TextIndexSearcher, TextIndexUpdater {
    private static final Log log = Log.getLogger(ElasticSearchService.class);

    /**
     * The same name is used to define the analyzer in the index settings and to refer to it in the
     * field mappings, so both must stay in step.
     */
    private static final String HTML_ANALYZER = "htmlStripAnalyzer";
    /**
     * Index names take the form ws_<workspaceId>_<table>, lowercased.
     */
    public static final String WS_INDEX_PREFIX = "ws_";

    /**
     * Every request URL is made by appending "/" and a path to this value, so it should carry no
     * trailing slash.
     */
    private final String baseUrl;


    /**
     * Reads the server address from the system properties at construction time; later changes to
     * the property do not reach an existing instance.
     */
    public ElasticSearchService() {
        this(SystemProperties.getInstance().getTextSearchEngineUrl());
    }

    public ElasticSearchService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Sends a HEAD request to the index URL. Only status 200 counts as existing, so a 404 or any
     * other status returns false. Connection and I/O errors are thrown as ServerException and are
     * not reported as false.
     */
    public boolean checkIndexExists(String indexName) {
        try {
            Request request = Request.Head(baseUrl + "/" + indexName);
            HttpResponse response = request.execute().returnResponse();
            return response.getStatusLine().getStatusCode() == 200;
        }
        catch (Exception e) {
            throw ServerException.wrap2ServerException(e);
        }
    }

    @Override
    public void createIndex(EntityDescription entityDescription) {
        try {
            String indexName = generateIndexName(entityDescription);
            // An existing index is left untouched, so its settings and mappings are not brought up
            // to date with the table's current fields.
            if (checkIndexExists(indexName)) {
                log.info("Index with name " + indexName + " already exists!");
                return;
            }

            Map<String, Object> createIndexRequest = new HashMap<>();
            // This produces
            // {"settings":{"analysis":{"analyzer":{"htmlStripAnalyzer":{...}}}},"mappings":{"properties":{...}}}.
            createIndexRequest.put("settings", Collections.singletonMap("analysis", Collections.singletonMap("analyzer", getHtmlAnalyzer())));
            createIndexRequest.put("mappings", getFieldsProperties(entityDescription));
            String createIndexRequestJson = JSONUtils.map2json(createIndexRequest);
            log.info(createIndexRequestJson);

            Request request = Request.Put(baseUrl + "/" + indexName)
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(createIndexRequestJson, StandardCharsets.UTF_8));
            HttpResponse response = request.execute().returnResponse();
            // The error response body becomes the exception message. Because it is thrown inside
            // the try, it also passes through wrap2ServerException.
            if (response.getStatusLine().getStatusCode() > 299) {
                throw new ServerException(EntityUtils.toString(response.getEntity()));
            }
            log.info("IndexCreated:\n" + EntityUtils.toString(response.getEntity()));
        }
        catch (Exception e) {
            throw ServerException.wrap2ServerException(e);
        }
    }

    @Override
    public void dropIndex(EntityDescription entityDescription) {
        dropIndex(generateIndexName(entityDescription));
    }

    public void dropIndex(String indexName) {
        // The existence check stays outside the try because checkIndexExists already wraps its own
        // errors. A missing index is logged and ignored, not treated as an error.
        if (!checkIndexExists(indexName)) {
            log.info("Text index " + indexName + " not found. Nothing to drop.");
            return;
        }
        try {
            Request request = Request.Delete(baseUrl + "/" + indexName);
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode > 299) {
                throw new ServerException(EntityUtils.toString(response.getEntity()));
            }
        }
        catch (Exception e) {
            throw ServerException.wrap2ServerException(e);
        }
    }

    @Override
    public void indexRecord(EntityDTO entityDTO) {
        // The description is looked up in the cache by the DTO's entity type id. The cache must
        // already know that type.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        indexRecord(entityDescription, entityDTO);
    }

    @Override
    public void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {
        String indexName = generateIndexName(entityDescription);
        // Records of tables that have no index are skipped without error. Each call costs one HEAD
        // request before the PUT.
        if (!checkIndexExists(indexName)) {
            return;
        }
        indexRecordWithoutCheck(entityDescription, entityDTO);
    }

    @Override
    public void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart) {
        // Scrolls over every row that matches the where part and writes each one with no HEAD
        // check. A record that fails is logged and skipped, so one bad row does not stop the run.
        ScrollQuery scrollQuery = QueryUtils.scroll().from(entityDescription).where(queryWherePart).getScroll();
        while (scrollQuery.hasNext()) {
            EntityDTO entityDTO = scrollQuery.getNext();
            try {
                indexRecordWithoutCheck(entityDescription, entityDTO);
            } catch (Exception e) {
                log.error("Failed to index " + entityDTO.getTableName() + " with id=" + entityDTO.getId() + ":\n" + ExceptionUtils.getCauseMessage(e));
            }
            // Progress is logged each time the scroll counter reaches a multiple of 1000, such as
            // 1000 or 2000.
            if (scrollQuery.getScrollCounter() % 1000 ==0) {
                log.info(scrollQuery.getScrollCounter() + " records has been indexed");
            }
        }
        log.info("Stop indexing text for " + entityDescription.getTableName() + " table: " + scrollQuery.getScrollCounter() + " records has been indexed.");
        scrollQuery.close();
    }

    private void indexRecordWithoutCheck(EntityDescription entityDescription, EntityDTO entityDTO) {
        try {
            String indexName = generateIndexName(entityDescription);
            Map<String, Object> data = new HashMap<>();
            // Only the STRING and TEXT physical fields are copied. A field whose value is null is
            // still put in the map, with a null value.
            getIndexedFields(entityDescription).forEach(entityField -> data.put(entityField.getFieldName(), entityDTO.get(entityField.getFieldName())));
            String dataJson = JSONUtils.map2json(data);
            // PUT to /<index>/_doc/<id> creates the document, or replaces it whole if one with
            // that id exists, so reindexing a record overwrites it.
            Request request = Request.Put(baseUrl + "/" + indexName + "/" + "_doc/" + entityDTO.getId())
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(dataJson, StandardCharsets.UTF_8));
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode > 299) {
                throw new ServerException(EntityUtils.toString(response.getEntity()));
            }
        }
        catch (Exception e) {
            throw ServerException.wrap2ServerException(e);
        }
    }

    @Override
    public void removeRecord(EntityDescription entityDescription, Integer entityId) {
        String indexName = generateIndexName(entityDescription);
        removeRecord(indexName, entityId);
    }

    /**
     * Deletes a single document by id. Any status above 299, including the one Elasticsearch
     * returns for a missing document, is thrown as ServerException.
     */
    private void removeRecord(String indexName, Integer recordId) {
        try {
            Request request = Request.Delete(baseUrl + "/" + indexName + "/" + "_doc/" + recordId);
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode > 299) {
                throw new ServerException(EntityUtils.toString(response.getEntity()));
            }
        }
        catch (Exception e) {
            throw ServerException.wrap2ServerException(e);
        }
    }

    public static String generateIndexName(EntityDescription entityDescription) {
        return generateIndexName(entityDescription.getWorkspaceId(), entityDescription.getTableName());
    }

    public static String generateIndexName(Integer wsId, String tableName) {
        // For example, workspace 5 and table "Orders" give "ws_5_orders". Elasticsearch requires
        // lowercase index names, and a null workspace id gives "ws_null_orders".
        return (WS_INDEX_PREFIX + wsId + "_" + tableName).toLowerCase();
    }

    /**
     * Wraps the per-field mappings as {"properties":{fieldName:{"type":...}, ...}}, the shape the
     * mappings section expects.
     */
    private static Map<String, Object> getFieldsProperties(EntityDescription entityDescription) {
        Map<String, Object> mappings = new HashMap<>();
        getIndexedFields(entityDescription).forEach(entityField -> mappings.put(entityField.getFieldName(), getFieldProperties(entityField)));
        Map<String, Object> properties = new HashMap<>();
        properties.put("properties", mappings);
        return properties;
    }

    /**
     * TEXT fields, and STRING fields shown with a STRING widget, become analyzed "text" fields.
     * These use the HTML analyzer when the widget style is FULL, FULL_INLINE or SIMPLE. Other
     * STRING fields become "keyword" fields, which match only exact values. A type with no branch
     * yields an empty map. Within this class, only STRING and TEXT fields reach this method. The
     * field must have a non-null FieldFormat.
     */
    private static Map<String, Object> getFieldProperties(EntityField entityField) {
        Map<String, Object> properties = new HashMap<>();
        SystemDataType systemDataType = entityField.getSystemDataType();
        FieldFormat fieldFormat = entityField.getFieldFormat();
        WidgetType widgetType = fieldFormat.getWidgetType();
        if (SystemDataType.TEXT.equals(systemDataType) || (SystemDataType.STRING.equals(systemDataType) && WidgetType.STRING.equals(widgetType))) {
            properties.put("type", "text");
            if (Arrays.asList(WidgetStyle.FULL, WidgetStyle.FULL_INLINE, WidgetStyle.SIMPLE).contains(fieldFormat.getWidgetStyle())) {
                properties.put("analyzer", HTML_ANALYZER);
            }
        }
        else if (systemDataType == SystemDataType.STRING) {
            properties.put("type", "keyword");
        }
        else if (systemDataType == SystemDataType.BOOLEAN) {
            properties.put("type", "boolean");
        }
        else if (systemDataType == SystemDataType.INTEGER) {
            properties.put("type", "integer");
        }
        else if (systemDataType == SystemDataType.DOUBLE) {
            properties.put("type", "double");
        }
        else if (systemDataType == SystemDataType.DATE || systemDataType == SystemDataType.DATETIME) {
            properties.put("type", "date_nanos");
        }
        return properties;
    }

    private static boolean isIndexedField(EntityField entityField) {
        List<SystemDataType> indexedTypes = Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT);
        return indexedTypes.contains(entityField.getSystemDataType());
    }

    /**
     * Uses physical fields only, so the mapping built here and the document written by
     * indexRecordWithoutCheck cover the same set of fields.
     */
    private static List<EntityField> getIndexedFields(EntityDescription entityDescription) {
        return entityDescription.getPhysicalFieldList().values().stream()
                .filter(ElasticSearchService::isIndexedField)
                .collect(Collectors.toList());
    }

    /**
     * Defines a custom analyzer with the standard tokenizer, a lowercase filter and an html_strip
     * char filter. Markup is removed before tokenizing, and matching ignores case.
     */
    private static Map<String, Object> getHtmlAnalyzer() {
        Map<String, Object> analyzer = new HashMap<>();
        Map<String, Object> htmlStripAnalyzer = new HashMap<>();
        htmlStripAnalyzer.put("type", "custom");
        htmlStripAnalyzer.put("tokenizer", "standard");
        htmlStripAnalyzer.put("filter", Arrays.asList("lowercase"));
        htmlStripAnalyzer.put("char_filter", Arrays.asList("html_strip"));
        analyzer.put(HTML_ANALYZER, htmlStripAnalyzer);
        return analyzer;
    }

    /**
     * Runs one search request per table in turn and appends the hits in list order. Scores from
     * different indexes are concatenated, not merged or re-sorted.
     */
    public List<TextSearchResult> searchTextGlobal(String textToSearch, List<EntityDescription> entityDescriptions) {
        List<TextSearchResult> searchResults = new ArrayList<>();
        TextSearchQuery textSearchQuery = new TextSearchQuery();
        textSearchQuery.setSearchPhrase(textToSearch);
        for (EntityDescription entityDescription : entityDescriptions) {
            searchResults.addAll(searchIdsByQueryRequest(entityDescription, generateQueryRequest(entityDescription, textSearchQuery)));
        }
        return searchResults;
    }

    /**
     * Failures here are logged and return an empty list, unlike the index operations, which throw.
     * A missing index or an unparsable response therefore reads as "no hits".
     */
    public List<TextSearchResult> searchIdsByQueryRequest(EntityDescription entityDescription, Map<String, Object> queryRequest) {
        String indexName = generateIndexName(entityDescription);
        log.info("searchIdsByQueryRequest indexName=" + indexName + ", queryRequest=" + queryRequest);
        try {
            String searchBodyJson = JSONUtils.map2json(queryRequest);
            Request request = Request.Post(baseUrl + "/" + indexName + "/_search")
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(searchBodyJson, StandardCharsets.UTF_8));
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode > 299) {
                throw new ServerException(EntityUtils.toString(response.getEntity()));
            }
            String respJson = EntityUtils.toString(response.getEntity());
            return getTextSearchResultsFromResponse(entityDescription, respJson);
        }
        catch (Exception e) {
            log.error("Failed to searchIdsByQueryString: indexName=" + indexName + ", queryString=" + queryRequest, e);
        }
        return new ArrayList<>();
    }

    private static Map<String, Object> generateMultiMatchQuery(EntityDescription entityDescription, String queryString, String type) {
        Map<String, Object> multiMatchEntry = new HashMap<>();
        multiMatchEntry.put("query", queryString);
        multiMatchEntry.put("fields", getFieldsBoostFactor(entityDescription));
        multiMatchEntry.put("type", type);

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("query", Collections.singletonMap("multi_match", multiMatchEntry));
        resultMap.put("_source", false);
        return resultMap;
    }

    /**
     * Uses the description's full field list, not only its physical fields, taking every STRING or
     * TEXT field. Each entry has the form name^boost; for example, "title" with boost factor 2
     * becomes "title^2".
     */
    private static List<String> getFieldsBoostFactor(EntityDescription entityDescription) {
        List<String> fieldsWithBoost = new ArrayList<>();
        entityDescription.getFieldList().values().stream()
                .filter(ElasticSearchService::isStringContent)
                .forEach(entityField -> fieldsWithBoost.add(entityField.getFieldName() + "^" + entityField.getTextSearchBoostFactor()));
        return fieldsWithBoost;
    }

    private static boolean isStringContent(EntityField entityField) {
        return Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(entityField.getSystemDataType());
    }

    /**
     * Because the request sets _source to false, each hit carries only _id and _score. _id is read
     * as an int, so a non-numeric id throws, and searchIdsByQueryRequest turns that into an empty
     * list.
     */
    private static List<TextSearchResult> getTextSearchResultsFromResponse(EntityDescription entityDescription, String responseJson) {
        List<TextSearchResult> searchResults = new ArrayList<>();
        JSONObject rootResp = new JSONObject(responseJson);
        JSONArray hits = rootResp.getJSONObject("hits").getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hitInfo = hits.getJSONObject(i);
            Integer id = hitInfo.getInt("_id");
            Float score = hitInfo.getFloat("_score");
            searchResults.add(new TextSearchResult(entityDescription.getEntityTypeId(), id, score));
        }
        return searchResults;
    }

    /**
     * A non-empty search phrase wins, and the per-field map is then ignored. The request sets no
     * size, so Elasticsearch's default number of hits applies.
     */
    public static Map<String, Object> generateQueryRequest(EntityDescription entityDescription, TextSearchQuery textSearchQuery) {
        Map<String, Object> requestMap = new HashMap<>();
        Map<String, Object> queryMap = new HashMap<>();
        requestMap.put("query", queryMap);
        requestMap.put("_source", false);
        if (!CommonUtils.isEmpty(textSearchQuery.getSearchPhrase())) {
            // Простой фразовый поиск
            Map<String, Object> multiMatch = new HashMap<>();
            multiMatch.put("query", textSearchQuery.getSearchPhrase());
            // most_fields adds up the scores of every field that matches, so a record that matches
            // in several fields ranks higher.
            multiMatch.put("type", "most_fields");
            multiMatch.put("fields", getFieldsBoostFactor(entityDescription));
            queryMap.put("multi_match", multiMatch);
        }
        else {
            // Поиск по полям
            Collection<String> fieldNames = textSearchQuery.getTextByFields().keySet();
            Map<String, Object> queryString = new HashMap<>();
            queryString.put("query", generateQueryString(entityDescription, textSearchQuery.getTextByFields()));
            // The field list is limited to the keys of the per-field map, so terms are looked for
            // only in the fields that were asked about.
            queryString.put("fields", fieldNames);
            queryMap.put("query_string", queryString);
        }
        return requestMap;
    }

    /**
     * Builds one clause per field and joins them with OR, so a record matching any one field is a
     * hit; fields whose text is null are dropped. For example, {title:"foo", body:"a b"} with
     * boost 1 gives (title:foo)^1 OR (body:"a b"~2)^1.
     */
    public static String generateQueryString(EntityDescription entityDescription, Map<String, String> textFieldsSearch) {
        List<String> queryParts = new ArrayList<>();
        textFieldsSearch.forEach((f, t) -> queryParts.add(createSimpleQuery(entityDescription.getEntityField(f), t)));
        return queryParts.stream().filter(Objects::nonNull).collect(Collectors.joining(" OR "));
    }

    /**
     * The text is trimmed first, so outer spaces do not switch on phrase mode. If the text
     * contains * or ?, it becomes a wildcard term with those two characters left active; "ab*"
     * gives title:ab*. Otherwise, text containing a space becomes a quoted phrase with slop 2, so
     * the words may be up to two positions apart. All other text becomes a single escaped term.
     * The clause is wrapped as (...)^boost.
     */
    private static String createSimpleQuery(EntityField entityField, String textToSearch) {
        if (textToSearch == null) {
            return null;
        }
        String queryText;
        String fieldName = entityField.getFieldName();
        textToSearch = textToSearch.trim();
        if (textToSearch.contains("*") || textToSearch.contains("?")) {
            // Поиск с использованием шаблона
            queryText = fieldName + ":" + escapeQueryText(textToSearch, "*?");
        }
        else if (textToSearch.contains(" ")) {
            // Фразу ищем в кавычках и с поблажкой на расстояние между словами
            queryText = fieldName + ":" + "\"" + escapeQueryText(textToSearch, "") + "\"~2";
        }
        else {
            // Обычное значение в это же и поле
            queryText = fieldName + ":" + escapeQueryText(textToSearch, "");
        }
        return "(" + queryText + ")^" + entityField.getTextSearchBoostFactor();
    }

    /**
     * Puts a backslash before each query_string special character that is not in keep. For
     * example, "a:b*" with keep "*?" becomes a\:b*, and with an empty keep it becomes a\:b\*.
     */
    private static String escapeQueryText(String text, String keep) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ("+-=&|><!(){}[]^\"~*?:\\/".indexOf(c) >= 0 && keep.indexOf(c) < 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public List<TextSearchResult> search(String tableName, TextSearchQuery textFieldMap) {
        // The description is looked up by table name, and the request is then built exactly as for
        // any other single-table search.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        Map<String, Object> queryRequest = generateQueryRequest(entityDescription, textFieldMap);
        return searchIdsByQueryRequest(entityDescription, queryRequest);
    }

    @Override
    public List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase) {
        // Only the argument order differs from searchTextGlobal.
        return searchTextGlobal(searchPhrase, entityDescriptionList);
    }
}

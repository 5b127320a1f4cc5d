/*
 * Loads knowledge-base article records through QueryUtils and either writes them to a file as one
 * JSON array or posts a plain-text copy of each to an Elasticsearch index. The two static methods
 * are independent, and the class holds no state and cannot be instantiated.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class KMUtils {
    private final static Log log = Log.getLogger(KMUtils.class.getName());
    private static final String SEARCH_INDEX_NAME = "ref_docs_index";

    private KMUtils(){};

    public static void exportKMArticlesToFile(String filePath, String exportQuery) throws IOException {
        // Gson serializes the whole record list into one JSON array; "1=1", given to nullSub
        // alongside exportQuery, is a condition that matches every row.
        List<EntityDTO> kmData = QueryUtils.select()
                .from(EntityNameConstants.KM_ARTICLE)
                .where(CommonUtils.nullSub(exportQuery, "1=1"))
                .getRecordList();
        String json = new Gson().toJson(kmData);
        OSUtils.saveStringToFile(filePath, json);
    }

    public static void updateElasticSearchIndex(String elasticSearchUrl, List<Integer> kmIds) {
        List<EntityDTO> kmData = QueryUtils.select()
                .from(EntityNameConstants.KM_ARTICLE)
                .whereIds(kmIds)
                .getRecordList();
        // The pretty-printing writer and the JSON header map are built once and shared by every
        // request in the loop.
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        kmData.forEach((kmItem)-> {
            String contents = kmItem.getAsString("description");
            // Articles with a null or empty description are logged and skipped, so no document is
            // sent for them.
            if (contents != null && !contents.isEmpty()) {
                Map<String, Object> indexData = new HashMap<>();
                // The indexed content is the description with its HTML turned into text by
                // HtmlUtils.
                String plainContent = HtmlUtils.html2text(contents);
                indexData.put("id", kmItem.getId());
                indexData.put("title", kmItem.getAsString("displayname"));
                indexData.put("file_name", "article_" + kmItem.getId() + ".html");
                indexData.put("content", plainContent);
                try {
                    // One request per article to the document endpoint, with the article ID as
                    // document ID, so a repeat run replaces the earlier document; e.g. ID 15 goes
                    // to <url>/ref_docs_index/_doc/15 with file_name article_15.html.
                    HttpRequestUtils.doPostRequest(elasticSearchUrl + "/" + SEARCH_INDEX_NAME+"/_doc/"+kmItem.getId(),
                            headers, ow.writeValueAsString(indexData));
                } catch (Exception e) {
                    // A failed request is logged and the loop goes on with the next article;
                    // nothing is rethrown.
                    log.error("Failed process id=" + kmItem.getId()+": "+ ExceptionUtils.getCauseMessage(e));
                    e.printStackTrace();
                }
            } else
                log.warn("Skip KMArticle with ID=" + kmItem.getId() + ": description is NULL");
        });
    }
}

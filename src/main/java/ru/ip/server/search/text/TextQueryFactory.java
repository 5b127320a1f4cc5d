/*
 * Turns user text into Lucene queries for one field or several. The shape of the text picks the
 * query type: wildcard, phrase or exact term. Text is stripped of HTML and lowercased before use.
 * Each query is boosted with a factor read from the field's entity description.
 */
package ru.ip.server.search.text;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.TextUtils;

public class TextQueryFactory {
    private static final Log log = Log.getLogger(TextQueryFactory.class);

    private TextQueryFactory() {
    }

    /**
     * Wildcard characters win over spaces, so "big ca*" becomes one wildcard query over the whole
     * string, space included. Null text gives an exact query for the empty term.
     */
    public static Query createSimpleFieldQuery(String fieldName, String text) {
        if (text == null) {
            log.warn("createSimpleQuery: text is NULL. return empty search.");
            return createExactMatchingQuery(fieldName, "");
        }

        if (text.contains("*") || text.contains("?")) {
            return createWildcardMatchingQuery(fieldName, text);
        } else if (text.contains(" ")) {
            return createPhraseMatchingQuery(fieldName, text);
        } else {
            return  createExactMatchingQuery(fieldName, text);
        }
    }

    /**
     * Every field's query gets the same Occur, so for example MUST needs all fields to match and
     * SHOULD needs any. An empty map gives an empty BooleanQuery.
     */
    public static Query createComplexFieldQuery(Map<String, String> fieldTextMap, BooleanClause.Occur bco) {
        BooleanQuery bq = new BooleanQuery();
        for (Map.Entry<String, String> fieldText : fieldTextMap.entrySet()) {
            Query simpleQuery = createSimpleFieldQuery(fieldText.getKey(), fieldText.getValue());
            bq.add(simpleQuery, bco);
        }
        return bq;
    }

    private static PhraseQuery createPhraseMatchingQuery(String fieldName, String text) {
        text = CommonUtils.toLowerCase(TextUtils.html2text(text));
        PhraseQuery pq = new PhraseQuery();
        // The text is split on single spaces only. Tabs and newlines stay inside a token.
        StringTokenizer st = new StringTokenizer(text, " ");
        while (st.hasMoreTokens()) {
            pq.add(new Term(CommonUtils.toLowerCase(fieldName), st.nextToken()));
        }
        // A slop of 5 lets the words match with up to five position moves between them, so the
        // phrase need not be exact.
        pq.setSlop(5);
        pq.setBoost(getFieldBoostFactor(fieldName));
        return pq;
    }

    /**
     * No tokenizing is done here, so the lowercased text must equal one indexed term exactly.
     */
    private static Query createExactMatchingQuery(String fieldName, String text) {
        text = CommonUtils.toLowerCase(TextUtils.html2text(text));
        TermQuery tq = new TermQuery(new Term(fieldName, text));
        tq.setBoost(getFieldBoostFactor(fieldName));
        return tq;
    }

    private static Query createWildcardMatchingQuery(String fieldName, String text) {
        text = CommonUtils.toLowerCase(TextUtils.html2text(text));
        WildcardQuery wq = new WildcardQuery(new Term(fieldName, text));
        wq.setBoost(getFieldBoostFactor(fieldName));
        return wq;
    }

    /**
     * Internal field names end in "_" plus an entity type id. For example "title_12" gives pos 5,
     * field "title" and type 12, and the boost is read from that field's text-search boost factor.
     * An empty name gives 0.
     */
    private static Float getFieldBoostFactor(String internalFieldName) {
        if (CommonUtils.isEmpty(internalFieldName)) {
            return 0f;
        }

        try {
            int pos = internalFieldName.lastIndexOf('_');
            // A name with no underscore, or one starting with it, skips the lookup and gets 1.
            if (pos > 0) {
                String fieldName = internalFieldName.substring(0, pos);
                Integer entityTypeId = CastUtils.getIntegerValue(internalFieldName.substring(pos + 1));
                if (entityTypeId != null) {
                    EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
                    if (eDescription != null && !eDescription.isEmpty()) {
                        return CastUtils.getFloat(eDescription.getEntityField(fieldName).getTextSearchBoostFactor());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during the lookup, such as an unknown field, falls through to the
            // default boost of 1.
            ExceptionUtils.getCauseMessage(e);
        }

        return 1f;
    }

}

/*
 * Helpers that rearrange a list of search hits, by grouping them by entity type or ordering them
 * by score.
 */
package ru.ip.server.search.text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TextSearchResultUtils {
    private TextSearchResultUtils() {
    }

    /**
     * Each list keeps the hits in input order. Hits with a null type id are grouped under the null
     * key, which HashMap allows.
     */
    public static Map<Integer, List<TextSearchResult>> groupByEntityTypeId(List<TextSearchResult> searchResults) {
        Map<Integer, List<TextSearchResult>> resultsByEntityTypeId = new HashMap<>();

        searchResults.forEach(searchResult -> {
            if (resultsByEntityTypeId.containsKey(searchResult.getDocTypeId())) {
                resultsByEntityTypeId.get(searchResult.getDocTypeId()).add(searchResult);
            } else {
                List<TextSearchResult> results = new ArrayList<>();
                results.add(searchResult);

                resultsByEntityTypeId.put(searchResult.getDocTypeId(), results);
            }
        });

        return resultsByEntityTypeId;
    }

    /**
     * The highest score comes first, and stable sorting keeps equal scores in input order. The
     * input list is left unchanged. A null score makes the sort throw NullPointerException.
     */
    public static List<TextSearchResult> orderByScore(List<TextSearchResult> searchResults) {
        return searchResults.stream()
                .sorted(Comparator.comparing(TextSearchResult::getScore).reversed())
                .collect(Collectors.toList());
    }
}

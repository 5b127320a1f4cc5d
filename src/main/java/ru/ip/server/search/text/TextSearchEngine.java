/*
 * Decides whether a search string is worth running.
 */
package ru.ip.server.search.text;

import ru.ip.server.utils.CommonUtils;

public class TextSearchEngine {
    private TextSearchEngine() {
    }

    public static Boolean isSearchable(String text) {
        // Empty text and any substring of " * ", such as "*" or " ", are not searchable.
        return !CommonUtils.isEmpty(text) && !" * ".contains(text);
    }
}

/*
 * Text search backends that can be configured. Unreadable configuration turns search off instead
 * of failing.
 */
package ru.ip.server.search.text;

import ru.ip.server.utils.CommonUtils;

public enum TextSearchProvider {
    EMBEDDED,
    ELASTIC_SEARCH,
    NEURAL_NETWORK,
    DISABLED;


    public static TextSearchProvider fromString(String name) {
        // A missing or empty setting means EMBEDDED, while a name that cannot be resolved means
        // DISABLED.
        if (name == null || name.isEmpty()) {
            return EMBEDDED;
        }
        try {
            return CommonUtils.searchEnumItemByName(TextSearchProvider.class, name);
        } catch (Exception ignore) {
            return DISABLED;
        }

    }
}

/*
 * Holds a query filter together with a map from string keys to lists of display strings. The
 * fields are package-visible and can be set through the setters or directly within the package.
 */
package ru.ip.server.rest.v2.meta;

import java.util.List;
import java.util.Map;

import ru.ip.server.rest.filters.QueryFilter;

public class ListFilterMetadata {

    QueryFilter filter;
    Map<String, List<String>> displayValues;

    public QueryFilter getFilter() {
        return filter;
    }

    public void setFilter(QueryFilter filter) {
        this.filter = filter;
    }

    public Map<String, List<String>> getDisplayValues() {
        return displayValues;
    }

    public void setDisplayValues(Map<String, List<String>> filterDisplayValues) {
        this.displayValues = filterDisplayValues;
    }
}

package ru.ip.server.rest.v2.request;

import java.util.List;
import java.util.Map;

/**
 * One group of a grouped list: the grouping field, the values of that field the group state
 * applies to, and the path of outer group values (field to value) the group lies under.
 * showCount and showPlaceholder drive the placeholder row of a collapsed group; both are on
 * unless the client turns them off.
 */
public class PagingGroup {
    private String fieldName;
    /**
     * values lists the group values the state applies to; path maps each outer grouping field to
     * its value, locating a nested group.
     */
    private List<Object> values;
    private Map<String, Object> path;
    /**
     * Start as true, so a client that omits these flags gets both the count and the placeholder
     * row.
     */
    private boolean showCount = true;
    private boolean showPlaceholder = true;

    public PagingGroup() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public Map<String, Object> getPath() {
        return path;
    }

    public void setPath(Map<String, Object> path) {
        this.path = path;
    }

    public boolean isShowCount() {
        return showCount;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    public boolean isShowPlaceholder() {
        return showPlaceholder;
    }

    public void setShowPlaceholder(boolean showPlaceholder) {
        this.showPlaceholder = showPlaceholder;
    }
}

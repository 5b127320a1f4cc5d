package ru.ip.server.rest.v2.request;

import java.util.List;
import java.util.Map;

/**
 * Lookup search for a field format: the partial word and paging, plus the record being edited
 * (entity type and field values), an optional filter, the columns for a lookup grid and the parent
 * node for a lookup tree.
 */
public class LookupListRequest extends LookupDataRequestPayload {

    /**
     * entityTypeId and fields describe the record being edited; like every member here they stay
     * null when not sent, as no defaults are set.
     */
    private Integer entityTypeId;
    private Map<String, Object> fields;
    private Map<String, Object> filter;
    /**
     * selectFields only matters for a lookup grid and parentId only for a lookup tree; either may
     * be null.
     */
    private List<String> selectFields;
    private Integer parentId;

    public LookupListRequest() {
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getFilter() {
        return filter;
    }

    public void setFilter(Map<String, Object> filter) {
        this.filter = filter;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }
}

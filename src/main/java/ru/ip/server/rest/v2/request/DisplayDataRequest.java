/*
 * Request for a display's data that adds query controls to the display-based search values. These
 * are selected fields, a filter map, a hierarchy value, paging, parent context (table name and
 * field values), an extra query part, affected records, a record order key and a contents-only
 * flag. Fields other than contentsOnly default to null, so readers must treat an absent value as
 * unset.
 */
package ru.ip.server.rest.v2.request;

import java.util.List;
import java.util.Map;

import ru.ip.server.security.AffectedRecord;

public class DisplayDataRequest extends DisplayBasedRequest {
    private List<String> selectFields;
    private Map<String, Object> filter;
    private Object hierarchyFieldValue;
    /**
     * Holds the start row, count, ordering, partitioning and grouping. Null when the client sends
     * no paging.
     */
    private Paging paging;
    private String parentTableName;
    /**
     * Parent record values, paired with parentTableName when the data is requested in a parent's
     * context.
     */
    private Map<String, Object> parentFields;
    private String addlQueryPart;
    /**
     * Records listed by the client in the request. Null when none are given.
     */
    private List<AffectedRecord> affectedRecords;
    private Integer recordOrderKey;
    /**
     * Boxed and defaulting to false. It can still become null through the setter.
     */
    private Boolean contentsOnly = false;

    public DisplayDataRequest() {
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public Map<String, Object> getFilter() {
        return filter;
    }

    /**
     * The request property is named filter, while the parameter is named filterFields.
     */
    public void setFilter(Map<String, Object> filterFields) {
        this.filter = filterFields;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public Object getHierarchyFieldValue() {
        return hierarchyFieldValue;
    }

    public void setHierarchyFieldValue(Object hierarchyFieldValue) {
        this.hierarchyFieldValue = hierarchyFieldValue;
    }

    public Map<String, Object> getParentFields() {
        return parentFields;
    }

    public String getParentTableName() {
        return parentTableName;
    }

    public void setParentTableName(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    public void setParentFields(Map<String, Object> parentFields) {
        this.parentFields = parentFields;
    }

    public String getAddlQueryPart() {
        return addlQueryPart;
    }

    public void setAddlQueryPart(String addlQueryPart) {
        this.addlQueryPart = addlQueryPart;
    }

    public List<AffectedRecord> getAffectedRecords() {
        return affectedRecords;
    }

    public void setAffectedRecords(List<AffectedRecord> affectedRecords) {
        this.affectedRecords = affectedRecords;
    }

    public Integer getRecordOrderKey() {
        return recordOrderKey;
    }

    public void setRecordOrderKey(Integer recordOrderKey) {
        this.recordOrderKey = recordOrderKey;
    }

    public Boolean isContentsOnly() {
        return contentsOnly;
    }

    public void setContentsOnly(Boolean contentsOnly) {
        this.contentsOnly = contentsOnly;
    }

    /**
     * contentsOnly is not part of the string. super.toString() comes from Object, because neither
     * parent type overrides it, so it appends the class name and hash.
     */
    @Override
    public String toString() {
        return "DisplayDataRequest{" +
                "selectFields=" + selectFields +
                ", filter=" + filter +
                ", hierarchyFieldValue=" + hierarchyFieldValue +
                ", paging=" + paging +
                ", parentTableName='" + parentTableName + '\'' +
                ", parentFields=" + parentFields +
                ", addlQueryPart='" + addlQueryPart + '\'' +
                ", affectedRecords=" + affectedRecords +
                ", recordOrderKey=" + recordOrderKey +
                "} " + super.toString();
    }
}

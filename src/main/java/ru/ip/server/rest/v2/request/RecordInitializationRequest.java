/*
 * Request to initialize a new record. It holds an initialization type, the parent display, and the
 * parent table name and field values, plus search field values. initType, parentDisplay and
 * parentFields have getters but no setters. Only parentTableName and searchFields can be set after
 * construction.
 */
package ru.ip.server.rest.v2.request;

import java.util.Map;

import ru.ip.server.logic.EntityInitializationType;

public class RecordInitializationRequest extends DefaultRequest {
    private EntityInitializationType initType;
    /**
     * Typed as Object, so any JSON value is kept as given. The caller decides how to interpret it.
     */
    private Object parentDisplay;
    private String parentTableName;
    private Map<String,Object> parentFields;
    private Map<String, Object> searchFields;

    public RecordInitializationRequest() {
    }

    public EntityInitializationType getInitType() {
        return initType;
    }

    public String getParentTableName() {
        return parentTableName;
    }

    public void setParentTableName(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    public Object getParentDisplay() {
        return parentDisplay;
    }

    public Map<String, Object> getParentFields() {
        return parentFields;
    }

    public Map<String, Object> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(Map<String, Object> searchFields) {
        this.searchFields = searchFields;
    }

    /**
     * The label parentDisplayId prints the parentDisplay field. parentTableName and searchFields
     * are left out.
     */
    @Override
    public String toString() {
        return "RecordInitializationRequest [initType=" + initType + ", parentDisplayId=" + parentDisplay + ", parentFields="
                + parentFields + "]";
    }
}

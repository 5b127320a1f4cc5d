package ru.ip.server.rest.v2.request;

import java.util.Map;

/**
 * New entity field record for the data model schema, and whether a unique constraint is to be
 * added on it (false unless sent).
 */
public class DataModelSchemaCreateFieldRequest {

    private Map<String, Object> fields;
    /**
     * Primitive, so a request that omits isUnique reads false rather than null.
     */
    private boolean isUnique = false;

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public boolean getIsUnique() {
        return isUnique;
    }

    public void setIsUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }
}

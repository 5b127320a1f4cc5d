package ru.ip.server.rest.v2.request;

import java.util.List;
import java.util.Map;

/**
 * Display data request for a rows action: the key values of the chosen records and the field
 * values to apply to them.
 */
public class MassUpdateRequest extends DisplayDataRequest {

    /**
     * Typed Object, so key values keep whatever type the client sent them in.
     */
    private List<Object> entityIds;
    private Map<String, Object> updateFields;

    public List<Object> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<Object> entityIds) {
        this.entityIds = entityIds;
    }

    public Map<String, Object> getUpdateFields() {
        return updateFields;
    }

    public void setUpdateFields(Map<String, Object> updateFields) {
        this.updateFields = updateFields;
    }

    @Override
    public String toString() {
        // Appends the inherited toString after this class's own fields, so the display request
        // part is printed too.
        return "MassUpdateRequest{" +
                "entityIds=" + entityIds +
                ", updateFields=" + updateFields +
                "} " + super.toString();
    }
}

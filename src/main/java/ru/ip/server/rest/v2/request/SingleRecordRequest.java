package ru.ip.server.rest.v2.request;

import java.util.Map;

/**
 * Request for one record: the record's field values plus the display search fields.
 */
public class SingleRecordRequest extends DisplayBasedRequest {

    private Map<String, Object> fields;

    public SingleRecordRequest() {
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        // Prints only searchFields from the parent, unlike MassUpdateRequest, which appends the
        // whole inherited toString.
        return "SingleRecordRequest{" +
                "fields=" + fields +
                ", searchFields=" + getSearchFields() +
                '}';
    }
}

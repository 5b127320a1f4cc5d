/*
 * Display data request that also carries a map of maps with the values for a complex mass update.
 * All filtering and paging come from DisplayDataRequest.
 */
package ru.ip.server.rest.v2.request;

import java.util.Map;

public class MassUpdateComplexRequest extends DisplayDataRequest {

    /**
     * Package-private and null until set. Each outer key maps to its own map of string keys to
     * values.
     */
    Map<String, Map<String, Object>> complexUpdateFields;

    public Map<String, Map<String, Object>> getComplexUpdateFields() {
        return complexUpdateFields;
    }

    public void setComplexUpdateFields(Map<String, Map<String, Object>> complexUpdateFields) {
        this.complexUpdateFields = complexUpdateFields;
    }
}

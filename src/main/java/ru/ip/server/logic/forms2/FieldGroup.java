package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group of fields within a form section. The server only stores and returns the groups of a
 * section, so every key written by the form designer is kept as it is.
 */
public class FieldGroup {

    /**
     * LinkedHashMap keeps keys in the order Jackson read them, so a group is written back in that
     * same order.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Jackson calls this for every key; a repeated key keeps the last value.
     */
    @JsonAnySetter
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return "FieldGroup" + properties;
    }
}

package ru.ip.server.logic.workflow.jsonmodel;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.exception.ServerException;

/**
 * Workflow definition (workflow.definition) as written by the workflow editor. The links are keyed
 * by the short name of their transition; every other property of the editor, such as the layout of
 * the steps, is kept as it is, so reading and writing a definition changes only what the server
 * sets.
 */
public class WorkflowJsonDefinition {

    /**
     * setLinks replaces the map as given, null included. Jackson fills it from the links key.
     */
    private Map<String, List<Map<String, Object>>> links = new HashMap<>();

    /**
     * Every key other than links is kept here in read order and written back by the any-getter.
     */
    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    public Map<String, List<Map<String, Object>>> getLinks() {
        return links;
    }

    public void setLinks(Map<String, List<Map<String, Object>>> links) {
        this.links = links;
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String name, Object value) {
        otherProperties.put(name, value);
    }

    public static WorkflowJsonDefinition fromJson(String json) {
        try {
            // An unknown key does not fail the read, because the any-setter takes it. A new
            // ObjectMapper is made per call.
            return new ObjectMapper().readValue(json, WorkflowJsonDefinition.class);
        } catch (JsonProcessingException e) {
            // Malformed JSON becomes an unchecked ServerException with the parser error as its
            // cause.
            throw new ServerException("Failed to read workflow definition", e);
        }
    }

    public static String toJson(WorkflowJsonDefinition definition) {
        try {
            return new ObjectMapper().writeValueAsString(definition);
        } catch (JsonProcessingException e) {
            throw new ServerException("Failed to write workflow definition", e);
        }
    }
}

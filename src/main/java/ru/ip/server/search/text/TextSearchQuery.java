/*
 * Holds one search request: a free search phrase, per-field texts, or both.
 */
package ru.ip.server.search.text;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.utils.CommonUtils;

public class TextSearchQuery {

    private String searchPhrase;
    /**
     * Starts empty, so addFieldText works without calling the setter first.
     */
    private Map<String, String> textByFields = new HashMap<>();

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public Map<String, String> getTextByFields() {
        return textByFields;
    }

    /**
     * The given map replaces the current one, and later addFieldText calls write into that map.
     * Passing null makes addFieldText throw.
     */
    public void setTextByFields(Map<String, String> textByFields) {
        this.textByFields = textByFields;
    }

    public void addFieldText(String fieldName, String text) {
        textByFields.put(fieldName, text);
    }

    /**
     * The query counts as empty only when both the phrase and the field map are empty. A null map
     * counts as empty.
     */
    public boolean isEmpty() {
        return CommonUtils.isEmpty(searchPhrase) && MapUtils.isEmpty(textByFields);
    }

    @Override
    public String toString() {
        return "TextSearchQuery{" +
                "searchPhrase='" + searchPhrase + '\'' +
                ", textByFields=" + textByFields +
                '}';
    }
}

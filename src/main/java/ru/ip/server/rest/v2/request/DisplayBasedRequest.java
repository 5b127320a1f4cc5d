/*
 * Request tied to a display that carries raw search field values. From these it derives a
 * DisplaySearchFields object for a given display id. Callers choose between building that object
 * lazily once, or rebuilding it after the search values change.
 */
package ru.ip.server.rest.v2.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import ru.ip.server.presentation.DisplaySearchFields;

public class DisplayBasedRequest extends DefaultRequest {
    private Map<String, Object> searchFields;
    /**
     * Derived on the server from searchFields, so Jackson leaves it out of JSON. It is null until
     * one of the two methods below runs.
     */
    @JsonIgnore
    private DisplaySearchFields displaySearchFields;

    public DisplayBasedRequest() {
    }

    public Map<String, Object> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(Map<String, Object> searchFields) {
        this.searchFields = searchFields;
    }

    public DisplaySearchFields getDisplaySearchFields() {
        return displaySearchFields;
    }

    /**
     * Builds only on the first call. Later calls keep the existing object even if they pass a
     * different display id.
     */
    public void calculateDisplaySearchFields(Integer aDisplayId) {
        if (displaySearchFields == null) {
            resetDisplaySearchFields(aDisplayId);
        }
    }

    /**
     * Always rebuilds from the current searchFields. Call it after replacing searchFields, or when
     * the display id differs from the first build.
     */
    public void resetDisplaySearchFields(Integer aDisplayId) {
        displaySearchFields = new DisplaySearchFields(aDisplayId, searchFields);
    }
}

/*
 * Kinds of widget in a form layout, serialized by Jackson under the camel-case names in their
 * annotations.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum FormWidgetType {
    @JsonProperty("field")
    FIELD,
    @JsonProperty("tabsContainer")
    TABS_CONTAINER,
    @JsonProperty("emptyArea")
    EMPTY_AREA,
    @JsonProperty("display")
    DISPLAY
}

/*
 * Display metadata for custom views, built with the base constructor that takes no mode, so the
 * base form and related displays are filled but search fields stay empty; the search form
 * definition is added on top.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

public class CustomDisplayMetadata extends DisplayMetadata{

    private final String searchFormDefinition;

    public CustomDisplayMetadata(DisplayDescription displayDescription) {
        super(displayDescription);
        searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }
}

/*
 * IFrame display metadata uses the mode-less base constructor and always copies the search form
 * definition, so its content does not depend on a mode.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

public class IFrameDisplayMetadata extends DisplayMetadata {

    private final String searchFormDefinition;

    public IFrameDisplayMetadata(DisplayDescription displayDescription) {
        super(displayDescription);
        searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }
}

/*
 * Display metadata for card views: the base fields for the given mode plus the icon field name
 * taken from the display description.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

public class CardDisplayMetadata extends DisplayMetadata {

    private String iconField;

    CardDisplayMetadata() {
    }

    public CardDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        iconField = displayDescription.getIconField();
    }

    public String getIconField() {
        return iconField;
    }
}

/*
 * Global search display metadata adds nothing to the base class; all of its fields come from the
 * DisplayMetadata constructor.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

public class GlobalSearchDisplayMetadata extends DisplayMetadata {

    public GlobalSearchDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
    }
}

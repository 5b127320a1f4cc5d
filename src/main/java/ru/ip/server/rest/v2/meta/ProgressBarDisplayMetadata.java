package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

/**
 * Progress bar metadata (absolute and percent types). Its data is served as a plain list, so it
 * carries the list metadata (entity fields, ordering, grouping, search form).
 */
public class ProgressBarDisplayMetadata extends ListDisplayMetadata {

    public ProgressBarDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        // All list behaviour comes from ListDisplayMetadata; the subclass only marks the progress
        // bar type.
        super(displayDescription, metadataMode);
    }
}

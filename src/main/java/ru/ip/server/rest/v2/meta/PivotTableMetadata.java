package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

/**
 * Pivot table metadata. Its data is served as a plain list, so it carries the list metadata
 * (entity fields, ordering, grouping, search form).
 */
public class PivotTableMetadata extends ListDisplayMetadata {

    public PivotTableMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        // All list behaviour comes from ListDisplayMetadata; the subclass only marks the pivot
        // table type.
        super(displayDescription, metadataMode);
    }
}

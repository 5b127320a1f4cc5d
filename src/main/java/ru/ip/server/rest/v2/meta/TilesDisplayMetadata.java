/*
 * Holds the tile view settings of a display: the icon field, the detail display id field and a
 * single ordering field, all read whatever the metadata mode.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Objects;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;

public class TilesDisplayMetadata extends DisplayMetadata {

    private final String iconField;
    private final String detailDisplayIdField;
    private String orderByField;

    /**
     * Defaults to FULL mode.
     */
    public TilesDisplayMetadata(DisplayDescription displayDescription) {
        this(displayDescription, DisplayMetadataMode.FULL);
    }

    public TilesDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        this.iconField = displayDescription.getIconField();
        this.detailDisplayIdField = displayDescription.getDetailsDisplayIdField();
        if (!CommonUtils.isEmpty(displayDescription.getSystemOrderByFields())) {
            // Only the first non-null entry of the ordering list is kept: [null, "name", "date"]
            // gives "name", and a list of nulls gives null. An empty list skips the search and
            // leaves the field null.
            this.orderByField = displayDescription.getSystemOrderByFields().stream().filter(Objects::nonNull).findFirst()
                    .orElse(null);
        }
    }

    public String getIconField() {
        return iconField;
    }

    public String getDetailDisplayIdField() {
        return detailDisplayIdField;
    }

    public String getOrderByField() {
        return orderByField;
    }
}

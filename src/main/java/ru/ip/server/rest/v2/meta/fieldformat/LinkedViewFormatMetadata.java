/*
 * Base for field formats that point at another view. When the format names a lookup view, the
 * view's name, display id and view type are resolved once through the cache's display description.
 * The autocomplete, subgrid and subview metadata classes build on these values.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;

public class LinkedViewFormatMetadata extends DefaultFormatMetadata {
    String linkedViewName;
    /**
     * Package-private and not final, so AutocompleteFormatMetadata can fill it after this
     * constructor leaves it null.
     */
    Integer linkedDisplayId;
    ViewType linkedDisplayType;

    public LinkedViewFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
        // With an empty lookup view name, all three linked fields stay null.
        if (!CommonUtils.isEmpty(aFieldFormat.getLookupViewName())) {
            // The description is used directly, so the cache must return one for every non-empty
            // lookup view name.
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(aFieldFormat.getLookupViewName());
            linkedViewName = aFieldFormat.getLookupViewName();
            linkedDisplayId = displayDescription.getDisplayId();
            linkedDisplayType = displayDescription.getViewType();
        }
    }

    public String getLinkedViewName() {
        return linkedViewName;
    }

    public Integer getLinkedDisplayId() {
        return linkedDisplayId;
    }

    public ViewType getLinkedDisplayType() {
        return linkedDisplayType;
    }
}

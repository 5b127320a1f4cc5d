/*
 * Carries the single-record form settings of a display: whether it opens as a separate page,
 * whether it is read-only, and its section layout name, all read in every mode. In FULL mode it
 * also attaches the entity description of the display's entity type together with its key field.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SectionsType;

public class SingleRecordDisplayMetadata extends DisplayMetadata {

    private final Boolean isSeparatePage;
    private final Boolean isReadOnlyForm;
    private final String sectionType;

    public SingleRecordDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        this.isSeparatePage = displayDescription.getIsSeparatePage();
        this.isReadOnlyForm = displayDescription.getIsReadOnlyForm();
        // An empty Optional stores null; otherwise the enum's toString value is kept.
        this.sectionType = displayDescription.getSectionsType().map(SectionsType::toString).orElse(null);
        if (metadataMode == DisplayMetadataMode.FULL) {
            setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
        }
    }

    public Boolean getIsSeparatePage() {
        return isSeparatePage;
    }

    public Boolean getIsReadOnlyForm() {
        return isReadOnlyForm;
    }

    public String getSectionType() {
        return sectionType;
    }

}

/*
 * Gauge display metadata: the separate-page flag and the search form definition are copied in
 * every mode, while the entity description is attached only in FULL mode.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

public class GaugeDisplayMetadata extends DisplayMetadata {

    /**
     * Final, and set in the constructor in both modes.
     */
    private final Boolean isSeparatePage;
    private final String searchFormDefinition;

    public GaugeDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        isSeparatePage = displayDescription.getIsSeparatePage();
        searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
        // In SIMPLE mode the entity stays unset.
        if(metadataMode == DisplayMetadataMode.FULL) {
            setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
        }
    }

    public Boolean getIsSeparatePage() {
        return isSeparatePage;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }
}

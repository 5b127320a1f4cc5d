package ru.ip.server.rest.v2.response;

import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.meta.DisplayMetadata;
import ru.ip.server.rest.v2.meta.RecordMetadata;

/**
 * Ответ с одним объектом (map значений)
 *
 */
public class SingleObjectResponse extends CommonRecordResponse {

    Map<String, Object> contents;

    /**
     * Leaves metadata, access and originDisplayId null.
     */
    public SingleObjectResponse() {
    }

    /**
     * The metadata comes from the shared cache, and the field access of the record's workflow step
     * is later applied to its entity part, so the response keeps its own copy of both.
     */
    public SingleObjectResponse(DisplayDescription displayDescription) {
        super(displayDescription);
        // After super, metadata is the shared cached object; cloning it first keeps the later
        // access changes out of the cache.
        this.metadata = metadata.cloneMetaData();
        if (metadata.getEntity() != null) {
            // The entity part is copied separately because step access is applied to it; skipped
            // when the display has no entity.
            metadata.setEntity(new RecordMetadata(metadata.getEntity()));
        }
    }

    /**
     * Builds metadata straight from the entity description, as ListRecordResponse does.
     */
    public SingleObjectResponse(EntityDescription entityDescription) {
        this.metadata = new DisplayMetadata(entityDescription);
    }

    public Map<String, Object> getContents() {
        return contents;
    }

    public void setContents(Map<String, Object> contents) {
        this.contents = contents;
    }
}

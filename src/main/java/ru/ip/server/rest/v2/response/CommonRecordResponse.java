/*
 * Base for display-bound responses. The DisplayDescription constructor loads cached full metadata
 * and records the display id as the origin. The no-argument constructor leaves metadata, access
 * and originDisplayId null for callers or subclasses to fill.
 */
package ru.ip.server.rest.v2.response;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.meta.DisplayMetadata;
import ru.ip.server.rest.v2.meta.DisplayMetadataFactory;
import ru.ip.server.rest.v2.meta.DisplayMetadataMode;
import ru.ip.server.rest.v2.response.dto.AccessDTO;

/**
 * Базовый класс для простых ответов
 *
 */
public class CommonRecordResponse extends BaseServerResponse {

	DisplayMetadata metadata;
    /**
     * Left null here; subclasses assign a concrete AccessDTO such as ListAccessDTO.
     */
    AccessDTO access;
    /**
     * ИД  формы, на которой выполнена инициация запроса
     */
    Integer originDisplayId;

    /**
     * Package-private, so only code in this package can create an empty instance this way.
     */
    CommonRecordResponse(){};

    CommonRecordResponse(DisplayDescription displayDescription) {
    	// Uses the cached FULL-mode metadata; displayDescription must be non-null because its
    	// display id is read on the next line too.
    	this.metadata = DisplayMetadataFactory.getCachedMetadata(displayDescription, DisplayMetadataMode.FULL);
        originDisplayId = displayDescription.getDisplayId();
	}

    public void setMetadata(DisplayMetadata iMetadata){
    	this.metadata = iMetadata;
    }


	public DisplayMetadata getMetadata() {
		return metadata;
	}


	public AccessDTO getAccess() {
		return access;
	}

	public Integer getOriginDisplayId() {
		return originDisplayId;
	}

	public void setOriginDisplayId(Integer originDisplayId) {
		this.originDisplayId = originDisplayId;
	}

}

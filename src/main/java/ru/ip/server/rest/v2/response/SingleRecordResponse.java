/*
 * Response for a single record. The main constructor converts the EntityDTO to client form using
 * the entity description of the display's entity type. It then builds a SingleAccessDTO from the
 * display and the record and loads UI event rules for that type. The other two constructors look
 * up the DisplayDescription in the cache, by view name or by display id, and delegate to it.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.response.dto.SingleAccessDTO;
import ru.ip.server.utils.RuleUtils;

/**
 * Одна запись (документ)
 *
 */
public class SingleRecordResponse extends SingleObjectResponse {

    Map<String, List<RuleDto>> eventRules;
	public SingleRecordResponse(DisplayDescription displayDescription, EntityDTO entityDTO) {
		super(displayDescription);
		// The entity description is fetched from CacheManager by the display's entity type id,
		// which also keys the event rules below.
		setContents(Server2ClientConverter.toClientDTO(entityDTO, CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId())));
        // Access depends on the specific record as well as the display, unlike the display-only
        // ListAccessDTO.
        access = new SingleAccessDTO(displayDescription, entityDTO);
        eventRules = RuleUtils.getUIEventRules(displayDescription.getEntityTypeId());
	}

	public SingleRecordResponse(String viewName, EntityDTO entityDTO) {
        // The cache lookup must yield a non-null DisplayDescription, because the delegated
        // constructor reads from it straight away.
        this(CacheManager.getInstance().getDisplayDescription(viewName), entityDTO);
    }


	public SingleRecordResponse(Integer displayId, EntityDTO entityDTO) {
		this(CacheManager.getInstance().getDisplayDescription(displayId), entityDTO);
	}
    

	public Map<String, List<RuleDto>> getEventRules() {
		return eventRules;
	}

	
	

}

/*
 * Builds access for one record: create comes from the entity type's permission, while update and
 * delete are checked against the given record. Buttons are resolved for that record, the view type
 * and the current user, and form editing is then resolved from the display's workspace.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.stream.Collectors;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayEnvironment;
import ru.ip.server.utils.ContextUtils;

public class SingleAccessDTO extends AccessDTO {
    public SingleAccessDTO(DisplayDescription displayDescription, EntityDTO entityDTO) {
        super();

        // Unlike ListAccessDTO, this does not consult the display's own create, update and delete
        // settings.
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(displayDescription.getEntityTypeId());
        this.canCreate = entityAccess.canCreate();
        this.canUpdate = entityAccess.canUpdate(entityDTO);
        this.canDelete = entityAccess.canDelete(entityDTO);

        this.buttons = DisplayEnvironment.getButtonList(entityDTO, displayDescription.getViewType(), ContextUtils.getCurrentUserId())
                .stream()
                .map(ButtonDTO::new)
                .collect(Collectors.toList());
        this.calculateCanEditFormsFlag(displayDescription.getWorkspaceId());
    }
}

/*
 * Builds access for a list view by combining the display's own settings with entity-level
 * permissions from the cache. Both create flags are gated twice. Row and toolbar buttons come from
 * DisplayEnvironment, and form editing is resolved from the display's workspace.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayEnvironment;

public class ListAccessDTO extends AccessDTO {
    private Boolean canCreateModal;
    private Boolean canRelate;
    private String hierarchyField;
    private List<ButtonDTO> rowButtons;

    /**
     * Leaves every flag null except canEditForms, which keeps its false default from AccessDTO.
     */
    ListAccessDTO() {
    }

    public ListAccessDTO(DisplayDescription displayDescription) {
        super();
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(displayDescription.getEntityTypeId());
        // The display switch comes first: when it is off, false is copied through without asking
        // EntityAccess, and when it is on, the entity permission decides, so both must allow
        // creation.
        if (displayDescription.getCanCreate()) {
            this.canCreate = entityAccess.canCreate();
        } else {
            this.canCreate = displayDescription.getCanCreate();
        }

        // Modal creation follows the same two-level rule and uses the same entity create
        // permission.
        if (displayDescription.getCanCreateModal()) {
            this.canCreateModal = entityAccess.canCreate();
        } else {
            this.canCreateModal = displayDescription.getCanCreateModal();
        }

        this.canUpdate = displayDescription.getCanUpdate();
        this.canDelete = displayDescription.getCanDelete();
        this.canRelate = displayDescription.getCanRelate();

        // Toolbar buttons depend on entity type and view type and are converted to ButtonDTO; the
        // row buttons below depend only on entity type and are taken as returned.
        this.buttons = DisplayEnvironment.getButtonList(displayDescription.getEntityTypeId(), displayDescription.getViewType())
                .stream()
                .map(ButtonDTO::new)
                .collect(Collectors.toList());

        this.rowButtons = DisplayEnvironment.getRowButtonList(displayDescription.getEntityTypeId());
        this.hierarchyField = displayDescription.getHierarchyField();
        this.calculateCanEditFormsFlag(displayDescription.getWorkspaceId());
    }

    public Boolean getCanCreateModal() {
        return canCreateModal;
    }

    public Boolean getCanRelate() {
        return canRelate;
    }

    public String getHierarchyField() {
        return hierarchyField;
    }

    public List<ButtonDTO> getRowButtons() {
        return rowButtons;
    }
}

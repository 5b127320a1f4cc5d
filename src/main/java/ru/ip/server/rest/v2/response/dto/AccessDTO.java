/*
 * Base access payload holding create, update and delete flags, a button list and a form-editing
 * flag; the first four are package-private and left null here, so subclasses in this package fill
 * them in their constructors, while canEditForms stays false until calculateCanEditFormsFlag asks
 * EntityAccess about the given workspace.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.List;

import ru.ip.server.access.EntityAccess;

public class AccessDTO {
    Boolean canCreate;
    Boolean canUpdate;
    Boolean canDelete;
    List<ButtonDTO> buttons;
    Boolean canEditForms = false;

    public Boolean getCanCreate() {
        return canCreate;
    }

    public Boolean getCanUpdate() {
        return canUpdate;
    }

    public Boolean getCanDelete() {
        return canDelete;
    }

    public List<ButtonDTO> getButtons() {
        return buttons;
    }

    public Boolean getCanEditForms() {
        return canEditForms;
    }

    public void calculateCanEditFormsFlag(Integer workspaceId) {
        this.canEditForms = EntityAccess.canEditFormAccess(workspaceId);
    }
}

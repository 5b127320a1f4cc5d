/*
 * Holds a snapshot of a role record, built from an EntityDTO or by loading the record by ID. It
 * copies the display and short names, menu IDs, workspace, subsystem and portal-only flag into
 * fields. An empty or missing record leaves every field unset, and isEmpty reports that case.
 */
package ru.ip.server.security;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class Role {
    private Integer roleId;
    private String displayName;
    private String shortName;
    private Integer defMenuId;
    private Integer navMenuId;
    private Integer workspaceId;
    private boolean isPortalAccessOnly;
    private String subsystemName;

    public Role(Integer roleId) {
        // Loads the role record through QueryUtils by its ID, then copies it the same way as the
        // DTO constructor.
        setContents(QueryUtils.getRecordById(EntityNameConstants.ROLE, roleId));
    }

    public Role(EntityDTO roleDTO) {
        setContents(roleDTO);
    }

    private void setContents(EntityDTO roleDTO) {
        if (!CommonUtils.isEmpty(roleDTO)) {
            roleId = roleDTO.getKeyValue();
            displayName = roleDTO.getAsString("displayName");
            shortName = roleDTO.getAsString("shortName");
            defMenuId = roleDTO.getAsInteger("defMenuId");
            navMenuId = roleDTO.getAsInteger("navMenuId");
            workspaceId = roleDTO.getAsInteger("workspaceId");
            // A missing isPortalAccessOnly value counts as false.
            isPortalAccessOnly = roleDTO.getAsBooleanNullSub("isPortalAccessOnly", false);
            subsystemName = roleDTO.getAsString("subsystemName");
        }
    }

    public Integer getRoleId() {
        return roleId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public Integer getDefMenuId() {
        return defMenuId;
    }

    public Integer getNavMenuId() {
        return navMenuId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    /**
     * True only when no record was copied, since roleId comes from the record's key. Returns a
     * boxed Boolean.
     */
    public Boolean isEmpty() {
        return roleId == null;
    }

    public boolean isPortalAccessOnly() {
        return isPortalAccessOnly;
    }

    public String getSubsystemName() {
        return subsystemName;
    }
}

/*
 * Static access helpers: one inserts an entity access map with every right enabled for an access
 * object on an entity type unless one exists; the other returns the system, template and current
 * context workspace ids.
 */
package ru.ip.server.utils;

import java.util.HashSet;
import java.util.Set;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.EntityAccessMapSystemLogic;

public class AccessUtils {

    private static final Log log = Log.getLogger(AccessUtils.class.getName());

    private AccessUtils() {
    }

    public static void grantFullAccess(Integer entityTypeId, AccessObjectType accessObjType, Object accessObjectIdOrShortName) {
        // The resolved value is used both for the existence check and as the stored entitySN, so
        // both see the same form whichever input was passed.
        String accessObjectSn = EntityAccessMapSystemLogic.getAccessObjectShortNameById(accessObjType, accessObjectIdOrShortName);
        // An existing map is left unchanged and only logged, so repeating the call is harmless.
        if (EntityAccessMapSystemLogic.checkAccessMapExists(entityTypeId, accessObjType, accessObjectSn)) {
            log.warn("entityAccessMap to entityTypeId=" + entityTypeId + " for " + accessObjType.getName() + " with id=" + accessObjectIdOrShortName + " already exists!");
            return;
        } else {
            log.info("grantAdminAccess to entityTypeId=" + entityTypeId + " for " + accessObjType.getName() + " with id=" + accessObjectIdOrShortName);
        }

        EntityDTO accessMap = new EntityDTO(EntityNameConstants.ENTITYACCESSMAP);
        accessMap.set("entityTypeId", entityTypeId);
        accessMap.set("entityName", accessObjType.getName());
        accessMap.set("entitySN", accessObjectSn);
        accessMap.set("canSelect", true);
        // A condition of 1=1 is true for every row, so selection is not narrowed.
        accessMap.set("canSelectCondition", "1=1");
        accessMap.set("canCreate", true);
        accessMap.set("canUpdate", true);
        accessMap.set("canDelete", true);
        accessMap.set("canCancel", true);
        accessMap.doInsert();
    }

    public static Set<Integer> getAllowedWorkspaceIds() {
        // A set, so when the context workspace equals the system or template id the result has
        // fewer than three entries.
        Set<Integer> workspaceIds = new HashSet<>();
        workspaceIds.add(Constants.SYSTEM_WORKSPACE_ID);
        workspaceIds.add(Constants.TEMPLATE_WORKSPACE_ID);
        workspaceIds.add(ContextUtils.getWorkspaceId());
        return workspaceIds;
    }


}

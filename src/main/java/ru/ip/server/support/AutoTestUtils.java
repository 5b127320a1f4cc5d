/*
 * Lets the autotest login release workspaces used by automated tests so they can be handed out
 * again. Only workspaces whose display name starts with the autotest prefix qualify. Release gives
 * the manager user a random reserved email, deletes invited test users, and then marks the
 * workspace available under that same reserved name. The steps run in that order, so the workspace
 * only becomes available after its owner is reset and the cleanup has run.
 */
package ru.ip.server.support;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.workspace.WorkspaceDeploymentStatus;
import ru.ip.server.workspace.WorkspaceUtils;

public class AutoTestUtils {

    private static final Log log = Log.getLogger(AutoTestUtils.class.getName());

    private static final String AUTO_TEST_WORKSPACE_PREFIX = "autotest";
    private static final String AUTO_TEST_LOGIN_NAME = "autotest";
    /**
     * The trailing % makes this a LIKE prefix pattern, bound as a parameter in deleteTestUsers.
     */
    private static final String INVITED_USER_LOGIN_NAME = "anylogic.models%";

    private AutoTestUtils() {
    }

    public static boolean isAutoTestCurrentUser() {
        // The comparison ignores case, and a null login gives false because equalsIgnoreCase
        // returns false for null.
        return AUTO_TEST_LOGIN_NAME.equalsIgnoreCase(ContextUtils.getCurrentUserLogin());
    }

    public static void releaseAutoTestWorkspace(EntityDTO workspaceDTO) {
        // Ids below 3 and template workspaces are never released; this check comes before
        // authorization, so these return quietly without a warning.
        if (workspaceDTO.getId() < 3 || WorkspaceUtils.TEMPLATE_WS_MAP.containsKey(workspaceDTO.getShortName())) {
            return;
        }
        if (!isAutoTestCurrentUser()) {
            log.warn(String.format("%s user not authorized to release workspace", ContextUtils.getCurrentUserLogin()));
            return;
        }
        String displayName = workspaceDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        // The name is lowercased before the prefix test, so "AutoTest-42" qualifies; a null name
        // goes to the else branch and is logged.
        if ((displayName != null) && displayName.toLowerCase().startsWith(AUTO_TEST_WORKSPACE_PREFIX)) {
            EntityDTO ownerDTO = QueryUtils.getRecordById("USER",
                    workspaceDTO.getAsInteger("manager"));
            // With no manager record, nothing has been changed yet and the workspace stays as it
            // was.
            if (ownerDTO == null) {
                return;
            }
            // One random 8-character value is used for the email, login and full name, and later
            // for the workspace display name, tying owner and workspace together.
            String reservedEmail = CommonUtils.randString(8) + "@reserved.ip";
            ownerDTO.set("email", reservedEmail);
            ownerDTO.set("loginName", reservedEmail);
            ownerDTO.set("fullName", reservedEmail);
            ownerDTO.set(FieldNameConstants.WORKSPACE_ID, workspaceDTO.getId());
            ownerDTO.doUpdate();

            // delete testUsers
            deleteTestUsers(workspaceDTO.getId());

            workspaceDTO.set("deploymentStatus", WorkspaceDeploymentStatus.AVAILABLE);
            workspaceDTO.set(FieldNameConstants.DISPLAY_NAME, reservedEmail);
            workspaceDTO.doUpdate();
        } else {
            log.warn(String.format("workspace with displayName %s can't be released", displayName));
        }
    }

    private static void deleteTestUsers(Integer workspaceId) {
        // The same named condition and bindings serve both deletes and match on the email column.
        String userDeleteQuery = "email like :_user_login_prefix";
        try {
            Map<String, Object> bindings = new HashMap<>();
            bindings.put("_user_login_prefix", INVITED_USER_LOGIN_NAME);

            // workspace_user is resolved for this workspace, so the first delete hits that
            // workspace's table; the second delete uses the USER entity by name and is not
            // narrowed to the workspace by this condition.
            EntityDescription wsUserEntityDescription = CacheManager.getInstance()
                    .getEntityDescription(workspaceId, "workspace_user");
            int wsDeletedCnt = DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(wsUserEntityDescription,
                    userDeleteQuery, bindings);
            log.info(wsDeletedCnt + " workspace_users has been deleted from workspaceId " + workspaceId);

            DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.USER, userDeleteQuery,
                    bindings);

            log.info(wsDeletedCnt + " users has been deleted from workspaceId " + workspaceId);
        } catch (Exception e) {
            log.error("Failed delete testUsers for workspaceId=" + workspaceId, e);
        }
    }
}

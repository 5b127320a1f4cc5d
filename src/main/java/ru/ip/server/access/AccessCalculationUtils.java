/*
 * Resolves the id of the user or access group that an entity record grants access to, either by
 * reading a field of the record or by running a code snippet through the Java interpreter with the
 * record as input. Each public method catches any exception and returns null, so callers get null
 * both when there is no access object and when resolution fails; the evaluate methods also log the
 * failure with the caller's settings description. When the resolved number is a workspace user id,
 * it is mapped to a user id through the cache for the current workspace.
 */
package ru.ip.server.access;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

public class AccessCalculationUtils {
    /**
     * Filled in order with the calling method's name, the caller's settings description and the
     * cause message of the exception.
     */
    private static final String CALCULATION_ERROR_MESSAGE = "%s: Failed evaluate calculation for %s: %s";
    private static final Log log = Log.getLogger(AccessCalculationUtils.class.getName());

    private AccessCalculationUtils() {
    }

    /**
     * Treats accessCalculation as a snippet only if its text contains "accessObjectId"; otherwise
     * the whole string is read as a field name. For example, "ownerGroupId" returns that field as
     * an Integer, while a snippet that sets accessObjectId to 5 yields 5. A null accessCalculation
     * throws inside the try and ends as a logged null.
     */
    public static Integer evaluateCalculatedAccessGroup(String accessCalculation, EntityDTO entityDTO, String accessSettingsInfo) {
        try {
            if (accessCalculation.contains("accessObjectId")) {
                Object accessObjectRawValue = JavaInterpreter.evalBase(accessCalculation, new ServerDTO(entityDTO), "accessObjectId");
                return CastUtils.getIntegerValue(accessObjectRawValue);
            } else {
                return entityDTO.getAsInteger(accessCalculation);
            }
        } catch (Exception e) {
            log.error(String.format(CALCULATION_ERROR_MESSAGE, "evaluateCalculatedAccessGroup", accessSettingsInfo, ExceptionUtils.getCauseMessage(e)), e);
            return null;
        }

    }

    public static Integer evaluateCalculatedUser(String accessCalculation, EntityDTO entityDTO, String accessSettingsInfo) {
        try {
            List<String> accessVarNames = Arrays.asList("accessObjectId", "wsUserId");
            // Always runs as a snippet and asks for both variables. The arguments of the ServerDTO
            // are passed here, not the ServerDTO itself as in the group variant.
            Map<String, Object> accessVarValues = JavaInterpreter.evalBase(accessCalculation, new ServerDTO(entityDTO).getArguments(), accessVarNames);
            Object wsUserRawValue = accessVarValues.get("wsUserId");
            // A non-null wsUserId takes precedence and is translated to a user id in the current
            // workspace; only otherwise is accessObjectId used directly as a user id.
            if (wsUserRawValue != null) {
                return CacheManager.getInstance().getUserIdByWorkspaceUserId(ContextUtils.getWorkspaceId(), CastUtils.getIntegerValue(wsUserRawValue));
            } else {
                return CastUtils.getIntegerValue(accessVarValues.get("accessObjectId"));
            }
        } catch (Exception e) {
            log.error(String.format(CALCULATION_ERROR_MESSAGE, "evaluateCalculatedUser", accessSettingsInfo, ExceptionUtils.getCauseMessage(e)), e);
            return null;
        }
    }

    /**
     * A null or non-numeric field value returns null without logging. The number is mapped to a
     * user id only if the field's lookup entity is workspace_user; for example, value 42 on such a
     * field becomes the cached user id for workspace user 42.
     */
    public static Integer evaluateFieldNameBasedUser(String fieldName, EntityDTO entityDTO, String accessSettingsInfo) {
        try {
            Object userOrWsUserRawValue = entityDTO.get(fieldName);
            if (userOrWsUserRawValue == null || !CastUtils.isNumberContent(userOrWsUserRawValue)) {
                return null;
            }
            Integer userOrWsUserId = CastUtils.getIntegerValue(userOrWsUserRawValue);
            String refTableName = getFieldNameReferenceTableName(entityDTO.getEntityTypeId(), fieldName);
            // equalsIgnoreCase on a null table name is false, so a field with no lookup entity, or
            // one whose lookup failed, returns the number unchanged.
            if (!"workspace_user".equalsIgnoreCase(refTableName)) {
                return userOrWsUserId;
            } else {
                return CacheManager.getInstance().getUserIdByWorkspaceUserId(ContextUtils.getWorkspaceId(), userOrWsUserId);
            }
        } catch (Exception e) {
            log.error(String.format(CALCULATION_ERROR_MESSAGE, "evaluateFieldNameBasedUser", accessSettingsInfo, ExceptionUtils.getCauseMessage(e)), e);
            return null;
        }
    }

    /**
     * Unlike the user variant, the numeric value is returned as is, with no lookup-entity check.
     */
    public static Integer evaluateFieldNameBasedAccessGroup(String fieldName, EntityDTO entityDTO, String accessSettingsInfo) {
        try {
            Object accessGroupIdRawValue = entityDTO.get(fieldName);
            if (accessGroupIdRawValue == null || !CastUtils.isNumberContent(accessGroupIdRawValue)) {
                return null;
            }
            return CastUtils.getIntegerValue(accessGroupIdRawValue);
        } catch (Exception e) {
            log.error(String.format(CALCULATION_ERROR_MESSAGE, "evaluateFieldNameBasedAccessGroup", accessSettingsInfo, ExceptionUtils.getCauseMessage(e)), e);
            return null;
        }
    }

    public static String getFieldNameReferenceTableName(Integer entityTypeId, String fieldName) {
        try {
            // An unknown entity type or field, or any other failure, yields null without logging.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            return getFieldNameReferenceTableName(entityDescription.getEntityField(fieldName));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null field gives null, and an exception while reading its format or lookup entity also
     * gives null.
     */
    public static String getFieldNameReferenceTableName(EntityField entityField) {
        try {
            return Optional.ofNullable(entityField)
                    .map(ef -> ef.getFieldFormat().getLookupEntity())
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Static access group helpers. The read methods resolve groups and user ids through the
 * CacheManager singleton. addUserToAccessGroup reads the group record from the database and
 * inserts a membership row.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.AccessGroupType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class AccessGroupUtils {
    private static final Log log = Log.getLogger(AccessGroupUtils.class);

    private AccessGroupUtils() {}

    public static List<Integer> getUserIds(Integer accessGroupId) {
        AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupId);
        return accessGroup.getUserIds();
    }

    public static List<Integer> getUserIds(String accessGroupIdOrShortName) {
        AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupIdOrShortName);
        return accessGroup.getUserIds();
    }

    /**
     * Returns only ids; getUserAccessGroups resolves the same ids into group objects.
     */
    @Deprecated
    public static List<Integer> getUserAcessGroups(Integer userId) {
        return CacheManager.getInstance().getUserAccessGroupIds(userId);
    }

    public static List<AccessGroup> getUserAccessGroups(Integer userId) {
        List<AccessGroup> accessGroups = new ArrayList<>();
        List<Integer> accessGroupIds = CacheManager.getInstance().getUserAccessGroupIds(userId);
        // A lookup that throws is logged and skipped, so the result can be shorter than the id
        // list; otherwise the order follows the ids.
        accessGroupIds.forEach(id -> {
            try {
                accessGroups.add(CacheManager.getInstance().getAccessGroup(id));
            } catch (Exception e) {
                log.warn("AccessGroup with id " + id + " not found.");
            }

        });
        return accessGroups;
    }

    public static void addUserToAccessGroup(Integer accessGroupId, Integer userId) {
        EntityDTO accessGroup = QueryUtils.select()
                .from(EntityNameConstants.ACCESSGROUP)
                .where("accessGroupId=" + accessGroupId)
                .getRecord();
        // A missing group record is reported as an argument error rather than ignored.
        if (CommonUtils.isEmpty(accessGroup)) {
            throw new IllegalArgumentException("AccessGroup with ID=" + accessGroupId + " not found!");
        }
        AccessGroupType accessGroupType = AccessGroupType.fromString(accessGroup.getAsString("groupType"));
        // Only STATIC groups take explicit members; every other type only logs a warning and
        // inserts nothing.
        if (accessGroupType == AccessGroupType.STATIC) {
            // The existence check makes a call for a user already in the group only log instead of
            // inserting a second row.
            if (!QueryUtils.isExist(EntityNameConstants.ACCESSGROUPUSER, "accessGroupId=" + accessGroupId + " and userId=" + userId)) {
                EntityDTO accessGroupUser = new EntityDTO(EntityNameConstants.ACCESSGROUPUSER);
                accessGroupUser.set("accessGroupId", accessGroupId);
                accessGroupUser.set("userId", userId);
                accessGroupUser.doInsert();
            } else {
                log.info("User " + userId + " already added to AccessGroup " + accessGroupId);
            }
        } else {
            log.warn("Unable to add user to AccessGroup with accessGroupType " + accessGroupType);
        }
    }

}

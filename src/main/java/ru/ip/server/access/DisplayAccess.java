/*
 * Decides whether one user may open one display, using the display's access entries taken from the
 * cache. The constructor sorts the entries once. An entry that names this user, or a named access
 * group containing the user, marks the access as static and is kept. Entries for other users, and
 * groups that do not contain the user, are dropped. Other entry types are kept for later
 * evaluation. hasAccess then returns true at once for static access; otherwise it evaluates the
 * kept entries in order until one grants access.
 */
package ru.ip.server.access;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class DisplayAccess {
    private static final Log log = Log.getLogger(DisplayAccess.class);

    private final Integer displayId;
    private final Integer userId;
    /**
     * Set to true only by registerAccessMap, when a USER or ACCESS_GROUP entry matches this user.
     */
    private Boolean hasStaticAccess = false;
    /**
     * Holds the matched static entries plus every calculated entry; an empty list means no access.
     */
    private final List<DisplayAccessEntry> accessMapList = new ArrayList<>();

    public DisplayAccess(Integer displayId, Integer userId) {
        this.displayId = displayId;
        this.userId = userId;
        try {
            // If the user or the entries cannot be loaded, the error is logged and nothing is
            // registered, so hasAccess returns false.
            User user = CacheManager.getInstance().getUser(userId);
            CacheManager.getInstance()
                    .getDisplayAccessEntries(this.displayId)
                    .forEach(accessEntry -> registerAccessMap(accessEntry, user));

        } catch (Exception e) {
            log.error("Unable to initialize DisplayAccess for displayId=" + displayId + " and userId=" + userId + ". Cause: " + e.toString(), e);
        }

    }

    public Integer getDisplayId() {
        return displayId;
    }

    public Integer getUserId() {
        return userId;
    }

    public Boolean getHasStaticAccess() {
        return hasStaticAccess;
    }

    /**
     * A USER entry matches on short name, and an ACCESS_GROUP entry matches on membership. The
     * final branch excludes USER, so USER entries for other users are silently dropped. An
     * exception skips only this entry, with a warning.
     */
    private void registerAccessMap(DisplayAccessEntry accessMap, User user) {
        try {
            AccessObjectType entityAccessType = accessMap.getAccessObjectType();
            if (entityAccessType == AccessObjectType.USER && CommonUtils.isSame(user.getShortName(), accessMap.getAccessObjectSn())) {
                //доступ выдан именно этому пользователю - доступ статичный
                hasStaticAccess = true;
                accessMapList.add(accessMap);
            } else if (entityAccessType == AccessObjectType.ACCESS_GROUP) {
                AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessMap.getAccessObjectSn());
                if (accessGroup.hasUser(userId)) {
                    hasStaticAccess = true;
                    accessMapList.add(accessMap);
                } else if (log.isTraceEnabled()) {
                    log.trace(() -> "Access Map " + accessMap.getId() + " ignored. User " + userId + " not in " + accessGroup.getSignature() + " Access Group");
                }
            } else if (entityAccessType != AccessObjectType.USER) {
                accessMapList.add(accessMap);
            }
        } catch (Exception e) {
            log.warn("Ошибка при вычислении карты доступа, id - " + accessMap.toString(), e);
        }
    }

    public boolean hasAccess() {
        // hasStaticAccess implies a non-empty list, so checking emptiness first never hides static
        // access.
        if (CommonUtils.isEmpty(accessMapList)) {
            return false;
        } else if (hasStaticAccess) {
            return true;
        } else {
            for (DisplayAccessEntry accessMap : accessMapList) {
                if (hasAccessByMap(accessMap)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * USER and ACCESS_GROUP entries are checked again directly. Any other type runs its
     * calculation with a ServerDTO built without arguments, so no record is passed to the snippet.
     */
    private boolean hasAccessByMap(DisplayAccessEntry accessMap) {
        try {
            AccessObjectType accessType = accessMap.getAccessObjectType();
            if (accessType == AccessObjectType.USER) {
                return true;
            } else if (accessType == AccessObjectType.ACCESS_GROUP) {
                AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessMap.getAccessObjectSn());
                if (accessGroup.hasUser(userId)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                String accessCalculation = CommonUtils.emptySub(accessMap.getAccessCalculation(), "true");
                Integer accessObjectId = CastUtils.getIntegerValue(
                        JavaInterpreter.evalBase(accessCalculation, new ServerDTO(), "accessObjectId"));

                // A null result denies access. For CALCULATED_USER, a snippet that sets
                // accessObjectId to 15 grants access only to user 15. For CALCULATED_ACCESS_GROUP,
                // the number is used as a group id and membership decides.
                if (accessObjectId == null) {
                    return false;
                } else if (accessType == AccessObjectType.CALCULATED_USER) {
                    if (CommonUtils.isSame(accessObjectId, userId)) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (accessType == AccessObjectType.CALCULATED_ACCESS_GROUP) {
                    AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessObjectId);
                    if (accessGroup.hasUser(userId)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

        } catch (Exception e) {
            // Any failure while evaluating an entry denies access through that entry; the
            // remaining entries are still tried by hasAccess.
            log.error("Failed to check display access by displayAccessMapId=" + accessMap.getId(), e);
            return false;
        }
    }

}

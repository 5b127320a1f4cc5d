/*
 * Static helpers over user sessions: reporting and querying ActiveSessionCache, and invalidating
 * USERSESSION records that have expired, match a token or belong to a user. Every invalidation
 * goes through invalidateSession, which deletes the record, then removes the token from
 * ActiveSessionCache and writes a LOGOUT login history entry.
 */
package ru.ip.server.security;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class SessionManager {

    static final Log log = Log.getLogger(SessionManager.class.getName());

    private SessionManager() {
    }

    public static void reportActiveSessionCache() {
        ActiveSessionCache.getInstance().report();
    }

    public static String getActiveUserIds() {
        // Formats the ids as a parenthesized comma list, e.g. users 3 and 8 give "(3,8)" and no
        // users give "()".
        return "(" + StringUtils.join(ActiveSessionCache.getInstance().getUserIds(), ",") + ")";
    }

    public static HashSet<Integer> getActiveUserIdsSet() {
        // Copies into a new set, so duplicates collapse and changes do not reach the cache.
        return new HashSet<>(ActiveSessionCache.getInstance().getUserIds());
    }

    public static Integer getActiveSessionCount() {
        return ActiveSessionCache.getInstance().getSize();
    }


    public static void syncCacheWithDB() {
        ActiveSessionCache.getInstance().syncCacheWithDB();
    }

    public static void invalidateExpiredSessions() {
        // Expiry is judged by the database clock, not the server's.
        List<EntityDTO> expiredSessions = QueryUtils.select().from(EntityNameConstants.USERSESSION)
                .where("EXPIRATION < CURRENT_TIMESTAMP")
                .getRecordList();
        expiredSessions.forEach(SessionManager::invalidateSession);
    }

    private static void invalidateSession(EntityDTO sessionDTO) {
        if (sessionDTO == null) {
            log.info("invalidateSession: Session is null.");
            return;
        }

        // Errors are logged per record, so one failing session does not stop the forEach over the
        // rest.
        try {
            String token = sessionDTO.getAsString("token");
            Integer userId = sessionDTO.getAsInteger("userId");

            log.info("INVALIDATE SESSION: userId=" + userId);

            // The record is deleted first; cache removal and the history entry follow only when
            // both token and userId are present.
            DatabaseUtils.directDelete(sessionDTO);

            if (token != null && userId != null) {
                ActiveSessionCache.getInstance().remove(token);
                SecurityUtils.addLoginHistory(userId, LoginHistoryEventType.LOGOUT, sessionDTO.getAsString("ipAddress"), token);
            }
        } catch (Exception e) {
            log.error("Failed invalidateSession: id=" + sessionDTO.getId(), e);
        }
    }

    public static void invalidateSessionByToken(String token) {
        log.trace(() -> "INVALIDATE SESSION by token");
        // A null token returns before any query; a null record reaching invalidateSession is only
        // logged.
        if (token == null) return;

        EntityDTO sessionDTO = QueryUtils.select().from(EntityNameConstants.USERSESSION)
                .where("token=:token")
                .bind("token", token)
                .getRecord();

        invalidateSession(sessionDTO);
    }

    public static void invalidateSessionByUserId(Integer userId) {

        // Finds every session of the user, expired or not, and invalidates each.
        List<EntityDTO> expiredSessions = QueryUtils.select().from(EntityNameConstants.USERSESSION)
                .where("userId=:usrid")
                .bind("usrid", userId)
                .getRecordList();

        expiredSessions.forEach(SessionManager::invalidateSession);
    }


}

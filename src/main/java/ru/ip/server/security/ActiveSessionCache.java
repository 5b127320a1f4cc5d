/*
 * Keeps authenticated sessions in memory, keyed by token, and copies their activity into the
 * database. A Guava LoadingCache builds a Session for any token requested through get. It holds at
 * most 1000 entries and drops each one 600 seconds after its last access. Every removal (expiry,
 * size limit, replacement or invalidation) goes through removalListener, which hands the session's
 * module licenses back to LicenseCache. syncCacheWithDB writes cached activity to ipusersession
 * and ipuser, and validateSessions evicts tokens the database no longer lists as recent. Both
 * start with cleanUp, so expired entries release their licenses before the work begins.
 */
package ru.ip.server.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.hibernate.Transaction;

import ru.ip.server.Constants;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

class ActiveSessionCache {

    private static final String UPDATE_USER_SESSION_LAST_ACTIVITY_SQL = "update ipusersession" +
    " set last_activity = :newLastActivity, expiration=:newExpiration, ip_address=:newIpAddress " +
    " where token = :sessionToken";

    private static final String UPDATE_USER_LAST_ACTIVITY_SQL = "update ipuser" +
    " set last_activity = :newLastActivity" +
    " where user_id = :userId";

    private static final Log log = Log.getLogger(ActiveSessionCache.class);

    private static final ActiveSessionCache instance = new ActiveSessionCache(1000L, 600L);

    LoadingCache<String, Session> cache;

    /**
     * Any token not yet cached becomes a new Session built by its constructor, so get never
     * reports a token as absent; hasToken is the check that creates no entry.
     */
    CacheLoader<String, Session> loader = new CacheLoader<String, Session>() {
        @Override
        public Session load(@Nonnull String token) {
            return new Session(token);
        }
    };

    /**
     * Runs for every removal cause and releases each module the session consumed for its user id.
     * Guava calls it during cache maintenance, so an expired entry only releases its licenses when
     * a later read, write or cleanUp runs.
     */
    RemovalListener<String, Session> removalListener = notification -> {
        final Session session = notification.getValue();
        log.info("Removing token " + notification.getKey() + ", userId=" + session.getUserId() + " from active session cache");
        session.getConsumedModules().forEach(moduleName -> LicenseCache.getInstance().releaseLicense(moduleName, session.getUserId()));
    };

    public static synchronized ActiveSessionCache getInstance() {
        return instance;
    }

    /**
     * expirationInterval is in seconds; the shared instance uses 1000 entries and 600 seconds,
     * which is ten minutes.
     */
    private ActiveSessionCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder().removalListener(removalListener).maximumSize(maxSize).expireAfterAccess(expirationInterval, TimeUnit.SECONDS).build(loader);
    }

    public Session get(String token) {
        try {
            return cache.get(token);
        } catch (ExecutionException e) {
            log.error("Failed to get ActiveSessionCache for " + token, e);
            throw new AccessException("Failed to get ActiveSessionCache for " + token);
        }
    }

    public void refresh(String token) {
        // Reloads through loader and replaces the entry with a new Session. Guava reports the
        // replaced value to removalListener as well, so the old session's modules are released.
        cache.refresh(token);
    }

    public void remove(String token) {
        // The invalidated entry goes through removalListener, which releases its licenses.
        cache.invalidate(token);
    }

    public Collection<Integer> getUserIds() {
        // cleanUp runs first so expired sessions are not counted. Sessions without a user id are
        // skipped, and the set lists a user with several tokens once: tokens A and B for user 7
        // give {7}.
        cache.cleanUp();
        Set<Integer> userIds = new HashSet<>();
        for (Map.Entry<String, Session> cacheEntry : cache.asMap().entrySet()) {
            Session s = cacheEntry.getValue();
            Integer userId = s.getUserId();
            if (!CommonUtils.isEmpty(userId)) {
                userIds.add(s.getUserId());
            }
        }
        return userIds;
    }

    public int getSize() {
        // The cache is capped at 1000 entries, so the conversion to int cannot overflow.
        return Math.toIntExact(cache.size());
    }

    public boolean hasToken(final String token) {
        // Reads through asMap, which does not call the loader, so unlike get this never creates a
        // Session.
        return cache.asMap().containsKey(token);
    }

    public void report() {
        cache.cleanUp();
        StringBuilder sb = new StringBuilder();
        sb.append("\n--------------- Active Session Cache Report ------------");
        sb.append("\nUserId\tLastActivity\t\tIsBackground\tToken");
        for (Map.Entry<String, Session> cacheEntry : cache.asMap().entrySet()) {
            Session s = cacheEntry.getValue();
            Integer userId = s.getUserId();
            if (!CommonUtils.isEmpty(userId)) {
                // Only sessions bound to a user get a row; sessions with an empty user id are left
                // out of the report.
                sb.append("\n").append(s.getUserId()).append("\t").append(s.getLastActivity()).append("\t").append(s.isBackground()).append("\t\t").append(s.getToken());
            }
        }
        sb.append("\n--------------------------------------------------------");
        log.info(sb.toString());
    }

    /**
     * Method synchronizes UserSession table with cache 
     */
    public void syncCacheWithDB() {
        // Expired entries are evicted, and their licenses released, before anything is written, so
        // only live sessions reach the database.
        cache.cleanUp();

        // Empty sessions are dropped first; both update helpers also skip empty sessions.
        removeEmptyTokens();

        org.hibernate.Session systemWSSession = HibernateUtil.getSessionFactory(Constants.SYSTEM_WORKSPACE_ID).openSession();
        // Each helper commits or rolls back its own transaction and swallows its own exceptions,
        // so a failed session update does not stop the user update. The outer catch covers
        // anything thrown outside the helpers, and the finally block closes the Hibernate session
        // on every path.
        try {
            updateUserSessionLastActivity(systemWSSession);
            updateUserLastActivity(systemWSSession);
        } catch (Exception e) {
            log.warn("Failed syncCacheWithDB", e);
            return;
        } finally {
            HibernateUtil.closeSession(systemWSSession);
        }
    }

    private void updateUserSessionLastActivity(org.hibernate.Session systemWSSession) {
        Transaction tx = systemWSSession.beginTransaction();
        try {
            // All rows are updated in one transaction, so a failure on any token rolls back the
            // updates for every token. Each row is matched by the session's own token rather than
            // by the map key.
            cache.asMap().forEach((token, userSession) -> {
                if (!CommonUtils.isEmpty(userSession)) {
                    systemWSSession.createSQLQuery(UPDATE_USER_SESSION_LAST_ACTIVITY_SQL)
                            .setTimestamp("newLastActivity", userSession.getLastActivity())
                            .setTimestamp("newExpiration", userSession.getExpiration())
                            .setString("newIpAddress", userSession.getIpAddress())
                            .setString("sessionToken", userSession.getToken()).executeUpdate();
                }
            });
            tx.commit();
        } catch (Exception e) {
            tx.rollback();
            log.warn("Failed updateUserSessionLastActivity", e);
        }
    }

    private void updateUserLastActivity(org.hibernate.Session systemWSSession) {
        Transaction tx = systemWSSession.beginTransaction();
        try {
            // Runs once per cached session, so a user with several tokens is updated several times
            // and keeps the last activity of whichever session is iterated last.
            cache.asMap().forEach((token, userSession) -> {
                if (!CommonUtils.isEmpty(userSession)) {
                    systemWSSession.createSQLQuery(UPDATE_USER_LAST_ACTIVITY_SQL)
                            .setTimestamp("newLastActivity", userSession.getLastActivity())
                            .setInteger("userId", userSession.getUserId()).executeUpdate();
                }
            });
            tx.commit();
        } catch (Exception e) {
            tx.rollback();
            log.warn("Failed updateUserLastActivity", e);
        }
    }

    private void removeEmptyTokens() {
        List<String> emptyTokens = new ArrayList<>();
        // Tokens are collected first and invalidated afterwards, so the map is not changed inside
        // forEach; each removal still runs removalListener.
        cache.asMap().forEach((token, session) -> {
            if (CommonUtils.isEmpty(session)) {
                emptyTokens.add(token);
            }
        });
        emptyTokens.forEach(this::remove);
    }

    /**
     * Method validates sessions by session identifiers in ipusersession table, cache will be cleaned up
     * and sessions that doesn't have active records in ipusersession will be removed from cache
     */
    public void validateSessions() {
        cache.cleanUp();
        // A token counts as valid if the database clock shows it was created or last active within
        // the past hour; cached tokens whose rows are older on both counts are evicted.
        final List<String> validTokenList = QueryUtils.selectSql("select token from system.ipusersession " + "where created_time > (LOCALTIMESTAMP - interval '1' hour) or last_activity > (LOCALTIMESTAMP - interval '1' hour)")
                .getStringList();

        // asMap is a concurrent view, so invalidating entries while iterating its key set does not
        // throw ConcurrentModificationException.
        for (String cachedToken : cache.asMap().keySet()) {
            if (!validTokenList.contains(cachedToken)) {
                log.info("Removing invalid token '" + cachedToken + "'");
                remove(cachedToken);
            }
        }
    }

}

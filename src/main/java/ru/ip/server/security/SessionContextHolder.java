/*
 * Keeps one SessionContext per thread in a ThreadLocal: the setContext variants build and install
 * a context, the static getters read through it, and cleanup removes it. The getters return null,
 * or an empty list, when the thread has no context. A setter whose context construction throws
 * stores nothing, so the thread keeps whatever context it had before. A thread reused from a pool
 * keeps its last context until cleanup runs.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.utils.CommonUtils;

public class SessionContextHolder {

    private SessionContextHolder() {
    }

    private static final ThreadLocal<SessionContext> threadLocalScope = new ThreadLocal<>();

    public static SessionContext getContext() {
        return threadLocalScope.get();
    }

    public static void setContext(String authToken, Integer userId) {
        threadLocalScope.set(new SessionContext(authToken, userId));
    }

    public static void setContext(String authToken) {
        threadLocalScope.set(new SessionContext(authToken));
    }

    public static void setContext(Session session) {
        threadLocalScope.set(new SessionContext(session));
    }

    public static void setContext(HttpServletRequest request) {
        // The token comes from the X-AUTH header, with the security_token request parameter as the
        // alternative; the client address likewise prefers X-Forwarded-For over the socket
        // address.
        final String authToken = CommonUtils.emptySub(request.getHeader("X-AUTH"), request.getParameter("security_token"));
        final String ipAddress = CommonUtils.emptySub(request.getHeader("X-Forwarded-For"), request.getRemoteAddr());

        if (authToken == null) throw new IllegalArgumentException("Unauthorized request from ipAddress=" + ipAddress + ": Empty token provided.");
        Session session = SecurityUtils.getSessionByToken(authToken);
        // A session that fails validation is rejected here, before its ip address is set.
        if (!SecurityUtils.validateSession(session)) throw new IllegalArgumentException("Unauthorized request from ipAddress=" + ipAddress + ": Empty token provided.");
        // Set on the Session before the context is built, because the Session constructor copies
        // ipAddress from it.
        session.setIpAddress(ipAddress);

        threadLocalScope.set(new SessionContext(session));
    }

    public static void setSystemContext(Integer workspaceId) {
        if (workspaceId == null) {
            throw new IllegalArgumentException("workspaceId can't be null");
        }
        threadLocalScope.set(SessionContext.getSystemContext(workspaceId));
    }

    public static void setDaemonContext(User daemonUser, Integer workspaceId) {
        // daemonUser must be non-null, since getDaemonContext calls its getters; the workspaceId
        // is not checked.
        threadLocalScope.set(SessionContext.getDaemonContext(daemonUser, workspaceId));
    }

    public static Integer getUserId() {
        SessionContext currentSession = getContext();
        if (currentSession != null) {
            return currentSession.getUserId();
        }
        return null;
    }

    public static Integer getWorkspaceId() {
        SessionContext currentSession = getContext();
        if (currentSession != null) {
            return currentSession.getWorkspaceId();
        }
        return null;
    }

    public static String getWorkspaceSchemaName() {
        SessionContext currentSession = getContext();
        if (currentSession != null) {
            // Reads the workspace of the current context from the cache and returns its short
            // name.
            Workspace ws = CacheManager.getInstance().getWorkspace(currentSession.getWorkspaceId());
            return ws.getShortName();
        }
        return null;
    }

    public static void cleanup() {
        threadLocalScope.remove();
    }

    public static void logSessionInfo() {
        SessionContext currentSession = getContext();
        if (currentSession != null) {
            currentSession.logSessionInfo();
        }
    }

    public static List<LicenseModule> getLicenseModules() {

        SessionContext currentSession = getContext();

        // A missing context, user or role id all lead to an empty list instead of a cache lookup.
        Integer roleId = Optional.ofNullable(getContext())
                .map(SessionContext::getUser)
                .map(User::getRoleId)
                .orElse(null);

        if (roleId == null) {
            return new ArrayList<>();
        }

        return RoleModulesCache.getInstance().get(currentSession.getUser().getRoleId());
    }


}

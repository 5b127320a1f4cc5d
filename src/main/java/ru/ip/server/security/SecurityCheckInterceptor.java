/*
 * Authenticates each JAX-RS request before it reaches a resource, then releases per-thread
 * security state after the response. The request filter lets public paths through under a system
 * workspace context. For other paths it reads the X-AUTH token and resolves it to a Session
 * through SecurityUtils. It records the client address, refreshes activity unless the caller says
 * it is a daemon, and stores the session, URI path and decoded environment parameters in
 * thread-local holders. A missing token or any failure ends in abortWith with 401, and the
 * response filter may log the request's duration before calling SessionContextHolder.cleanup.
 */
package ru.ip.server.security;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.client.RestClientUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

@Provider
public class SecurityCheckInterceptor implements ContainerRequestFilter, ContainerResponseFilter{
    private static final Log log = Log.getLogger(SecurityCheckInterceptor.class.getName());
    
    /**
     * Entries are matched exactly, not as prefixes, so "/login" is exempt but "/login/extra" is
     * not; the prefix rules are in isNoAuthPath.
     */
    private static final List<String> SYSTEM_WS_PATH_LIST = Arrays.asList(new String[] { "/login", "/registration",
            "/customerregistration", "/checkemail", "/confirmation", "/askforconfirmation",
            "/restore_password_request", "/change_password", "/restore_password", "/write_us", "/cluster/",
            "/clientregistration", "/async/post", "/m/auth/login", "/m/auth/validate","/auth/get/session",
            "/workspace_request/confirmation","/workspace_request/deploy","/workspace_request/user/confirmation","/workspace_request/user/validate/confirmation"});
    
    @Context
    HttpServletRequest servletRequest;
    
    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // The first X-Forwarded-For value is taken as the client address; the servlet's remote
        // address is used when that header yields nothing.
        String ipAddress = CommonUtils.emptySub(getRequestHeaderValue(containerRequestContext, "X-Forwarded-For"),
                servletRequest.getRemoteAddr());
        String uriPath = containerRequestContext.getUriInfo().getPath();
        // Exempt paths skip the token check entirely and run under the system workspace context.
        if (isNoAuthPath(uriPath)) {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            return;
        }
        // Default outcome: a bare 401 for a missing, "undefined", unknown or expired token; the
        // catch blocks replace it with one carrying a plain-text message.
        Response errorResponse = Response.status(Response.Status.UNAUTHORIZED).build();
        try {
            String token = getRequestHeaderValue(containerRequestContext, "X-AUTH");
            String strEnvParams = getRequestHeaderValue(containerRequestContext, "envParams");
            // The literal "undefined", in any letter case, is treated the same as no token.
            if (!CommonUtils.isEmpty(token)&&!"undefined".equalsIgnoreCase(token)) {
                Session session = SecurityUtils.getSessionByToken(token);
                if (session != null&&session.isValid()) {
                    // A missing isDaemon header counts as false.
                    Boolean isDaemon = CommonUtils.emptySub(CastUtils
                            .getBooleanValue(getRequestHeaderValue(containerRequestContext, "isDaemon")), false);
                    session.setIpAddress(ipAddress);
                    // Daemon requests leave lastActivity and expiration untouched, so they do not
                    // extend an idle session's lifetime.
                    if (!isDaemon) {
                        session.updateLastActivityAndExpiration();
                    }
                    session.setBackground(isDaemon);
                    // The IP address and background flag are set before the session is published
                    // to the context holder, so services reading it see this request's values.
                    SessionContextHolder.setContext(session);
                    // Сохранение URL пути запроса в ThreadLocal
                    // переменную для возможности использования
                    // в сервисах при формировании ссылок
                    ContextUtils.setUriPath(uriPath);
                    // Runs after the session is in place; an exception while decoding the header
                    // falls into the generic catch and aborts with 401 even though the token was
                    // valid.
                    initializeEnvironmentVars(strEnvParams);
                    return;
                }
            }
        } catch (LicenseException le) {
            log.error("SecurityCheckInterceptor LicenseException: " + ExceptionUtils.getCauseMessage(le));
            errorResponse = Response.status(Response.Status.UNAUTHORIZED).type(MediaType.TEXT_PLAIN)
                    .entity(ExceptionUtils.getCauseMessage(le)).build();
        } catch (Exception e) {
            // Only an AccessException at the root of the cause chain has its message sent to the
            // client; any other failure prints its stack trace and returns the generic
            // "Authorization error" text.
            Throwable causeEx = ExceptionUtils.getRootCause(e);
            String exceptionMessage = "Authorization error";
            if (causeEx instanceof AccessException) {
                exceptionMessage = ExceptionUtils.getCauseMessage(causeEx);
            } else {
                ExceptionUtils.printStackTrace(e);
            }
            log.error("SecurityCheckInterceptor Exception: " + "uriPath=" + uriPath + ", ipAddress=" + ipAddress
                    + ", causeMessage: " + ExceptionUtils.getCauseMessage(e));
            errorResponse = Response.status(Response.Status.UNAUTHORIZED).type(MediaType.TEXT_PLAIN).entity(exceptionMessage).build();
        }
        containerRequestContext.abortWith(errorResponse);
    }
    
    @Override
    public void filter(ContainerRequestContext containerRequestContext,ContainerResponseContext containerResponseContext)
            throws IOException {
        Long createdTime = ContextUtils.getCreatedTime();
        // Timing needs both the trace setting and a creation time recorded earlier in
        // ContextUtils; without a start time nothing is measured.
        if (SystemProperties.isTraceHttpRequestTimeOn() && createdTime != null) {
            ExecutionTimer et = new ExecutionTimer(SecurityCheckInterceptor.class, "HTTP REQUEST");
            et.setStartTime(createdTime);
            et.setInfo(containerRequestContext.getUriInfo().getPath());
            et.stop();
        }
        // Releases the context that the request filter stored for this thread, after the optional
        // timing step.
        SessionContextHolder.cleanup();
    }
    
    private static List<String> getRequestHeaderValueList(ContainerRequestContext containerRequestContext,String headerName) {
        return containerRequestContext.getHeaders().get(headerName);
    }
    
    /**
     * Returns only the first value of a repeated header, or null when the header is absent.
     */
    private static String getRequestHeaderValue(ContainerRequestContext containerRequestContext, String headerName) {
        List<String> headerValues = getRequestHeaderValueList(containerRequestContext, headerName);
        if (headerValues != null) {
            return headerValues.get(0);
        }
        return null;
    }
    
    private boolean isNoAuthPath(String uriPath) {
        // A null path is never exempt. "/noauth", "/cluster" and "/payment" match as prefixes,
        // e.g. "/payment/callback" passes, while every other path must equal a list entry.
        return uriPath != null && (uriPath.startsWith("/noauth") || SYSTEM_WS_PATH_LIST.contains(uriPath)||uriPath.startsWith("/cluster") || uriPath.startsWith("/payment"));
    }
    
    private void initializeEnvironmentVars(final String strEnvParams) {
        // A null or empty header adds nothing; otherwise RestClientUtils.encodedJsonToMap decodes
        // it and each key/value pair becomes an environment variable of the current request.
        if(strEnvParams!=null&&!strEnvParams.isEmpty()) {
            for(Map.Entry<String,Object>envParam:RestClientUtils.encodedJsonToMap(strEnvParams).entrySet()) {
                ContextUtils.addEnvironmentVar(envParam.getKey(), envParam.getValue());
            }
        }
    }
    
}

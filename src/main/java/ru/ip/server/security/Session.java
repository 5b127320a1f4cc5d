/*
 * Holds one user session loaded by token from its USERSESSION row. The constructor rejects an
 * empty or unknown token with AccessException. Otherwise it copies the row, sets the last activity
 * to now and loads the licensed modules of the user's current role. Each activity update moves the
 * expiration forward by the configured session timeout, and isValid checks the token and
 * expiration, asking SessionManager to invalidate the token before any false result.
 */
package ru.ip.server.security;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class Session {
    
    private static final Log log = Log.getLogger(Session.class);
    private static final String ILLEGAL_TOKEN_MESSAGE = "Illegal token";
    
    private Integer userId;
    private String token;
    private String ipAddress;
    private Integer workspaceId;
    private Date expiration;
    private Timestamp lastActivity;
    /**
     * Starts as false, and the setter turns null into false, so isBackground never returns null.
     */
    private Boolean isBackground = false;
    private List<String> consumedModules = new ArrayList<>();
    
    /**
     * Создает сессию по токену, предварительно проверив его наличие в БД
     */
    public Session(String token) {
        // A null or empty token and a token with no matching row both throw the same "Illegal
        // token" AccessException, so callers cannot tell the two cases apart.
        if (token != null && !token.isEmpty()) {
            EntityDTO sessionDTO = QueryUtils.select().from(EntityNameConstants.USERSESSION).where("token=:_tkn")
                    .bind("_tkn", CastUtils.toTypedBindingValue(token, SystemDataType.STRING)).getRecord();
            if (sessionDTO != null && !sessionDTO.isEmpty()) {
                setData(sessionDTO);
            } else {
                throw new AccessException(ILLEGAL_TOKEN_MESSAGE);
            }
        } else {
            throw new AccessException(ILLEGAL_TOKEN_MESSAGE);
        }
    }
    
    private void setData(EntityDTO sessionDTO) {
        if (sessionDTO != null) {
            token = sessionDTO.getAsString("token");
            ipAddress = sessionDTO.getAsString("ipAddress");
            userId = sessionDTO.getAsInteger("userId");
            expiration = sessionDTO.getAsDateTime("expiration");
            // Loading a session counts as activity: lastActivity is the current time, not a value
            // read from the row.
            lastActivity = CommonUtils.getCurrentTimestamp();
            workspaceId = sessionDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            // A missing or still-future expiration is recalculated from now; one already past is
            // kept, so isValid later reports the session as expired.
            if (expiration == null || expiration.after(new Date())) {
                updateExpiration();
            }
            User user = CacheManager.getInstance().getUser(userId);
            Role role = CacheManager.getInstance().getRole(user.getRoleId());
            // Modules are looked up in the license holder by the short name of the user's role at
            // load time.
            consumedModules = LicenseHolder.getInstance().getRoleModuleList(role.getShortName());
        }
    }
    
    public Timestamp getLastActivity() {
        return lastActivity;
    }
    
    public void updateLastActivityAndExpiration() {
        lastActivity = CommonUtils.getCurrentTimestamp();
        updateExpiration();
    }
    
    public Boolean isBackground() {
        return CommonUtils.nullSub(isBackground, false);
    }
    
    public void setBackground(Boolean isBackground) {
        this.isBackground = CommonUtils.nullSub(isBackground, false);
    }
    
    public String getToken() {
        return token;
    }
    
    public Integer getUserId() {
        return userId;
    }
    
    public Integer getWorkspaceId() {
        return workspaceId;
    }
    
    private void updateExpiration() {
        // The session timeout is in minutes, so 30 gives lastActivity + 1,800,000 ms; lastActivity
        // has to be set first, as both callers do.
        expiration = new Timestamp(
                lastActivity.getTime() + SystemProperties.getSessionTimeout() * 60 * 1000);
    }
    
    public Date getExpiration() {
        return expiration;
    }
    
    public List<String> getConsumedModules() {
        return consumedModules;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    /**
     * An expiration equal to now already counts as invalid; every false result first invalidates
     * the token through SessionManager.
     */
    public Boolean isValid() {
        if (token == null) {
            invalidate();
            return false;
        }
        if (expiration == null) {
            invalidate();
            return false;
        }
        if (!expiration.after(new Date())) {
            log.info("SESSION of userId=" + userId + " is INVALID: EXPIRED");
            invalidate();
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        return "Session [userId=" + userId + ", token=" + token + ", workspaceId=" + workspaceId + ", expiration="
                + expiration + ", lastActivity=" + lastActivity + ", isBackground=" + isBackground + "]";
    }
    
    public void invalidate() {
        SessionManager.invalidateSessionByToken(token);
    }
    
    public Boolean isEmpty() {
        // A null token and an empty token both count as empty.
        return token == null || token.isEmpty();
    }
    
}

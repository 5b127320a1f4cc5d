/*
 * Static security helpers behind login, token issuing and account locking. The login checks read a
 * User or user EntityDTO and compare stored dates with now, treating a date equal to now as
 * already passed. getTokenValue builds the JWT claims. getNewTokenDTO deletes the user's earlier
 * session rows, consumes a license, inserts a fresh USERSESSION row and returns the map sent to
 * the client. getSessionByToken is the per-request lookup and consumes a license only for a token
 * not yet in the active cache, while the remaining helpers update lock counters, password hashes
 * and confirmation codes on the user entity.
 */
package ru.ip.server.security;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.joda.time.DateTime;
import org.mindrot.jbcrypt.BCrypt;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class SecurityUtils {
    
    private static final Log log = Log.getLogger(SecurityUtils.class.getName());
    
    public static final long SECONDS_IN_DAY = 86400L;
    
    // 14 суток
    public static final long MAX_SESSION_LIFE = SECONDS_IN_DAY * 14 * 1000;
    
    private SecurityUtils() {
        
    }
    
    /**
     * Each call inserts one LoginHistory row directly through DatabaseUtils.directInsert.
     */
    public static void addLoginHistory(Integer userId, LoginHistoryEventType eventType, String ipAddress, String token) {
        EntityDTO loginHistory = new EntityDTO("LoginHistory");
        loginHistory.set("eventName", eventType.getName());
        loginHistory.set("userId", userId);
        loginHistory.set("ipAddress", ipAddress);
        loginHistory.set("token", token);
        DatabaseUtils.directInsert(loginHistory);
    }
    
    /**
     * Checks the account-wide date first, then the user's current role assignment in USERROLE. Any
     * exception in the role step, including the ServerException thrown for a missing USERROLE row,
     * is caught below and yields false, so access then counts as not expired.
     */
    public static Boolean checkAccessExpired(User user) {
        DateTime userAccessExpirationDate = CastUtils.getDateTime(user.getAccessExpirationDate());
        if (userAccessExpirationDate != null && !userAccessExpirationDate.isAfterNow()) {
            // Срок общего действия учетной записи истек
            return true;
        }
        try {
            EntityDTO userRole = QueryUtils.select().from("USERROLE").where("userId=:usrid and roleId=:rlid")
                    .bind("usrid", user.getUserId()).bind("rlid", user.getRoleId()).getRecord();
            if (CommonUtils.isEmpty(userRole)) {
                throw new ServerException(
                        "Пользователь " + user.getUserId() + " не имеет прав на роль " + user.getRoleId());
            }
            DateTime roleAccessExpirationDate = userRole.getDateTime("access_expired_date");
            // When the current role has lapsed, UserUtils.setUnexpiredRole is asked to move the
            // user to another role: success keeps access open and queues a warning message,
            // failure reports access as expired.
            if (roleAccessExpirationDate != null && !roleAccessExpirationDate.isAfterNow()) {
                // Срок действия выбранной роли для пользователя истек
                if (!UserUtils.setUnexpiredRole(user)) {
                    // Роли с действующим сроком у пользователя нет, доступ считается истекшим
                    return true;
                } else {
                    ContextUtils.addMessage(
                            "Роль пользователя изменена в связи с истечением срока действия предыдущей",
                            MessageType.WARNING);
                }
            }
            return false;
        } catch (Exception e) {
            log.warn("Не удалось проверить срок действия роли пользователя");
            return false;
        }
    }
    
    public static Boolean checkLocked(User user) {
        // Short-circuits: the permanent check runs only when no temporary lock is active.
        return checkTemporaryLocked(user) || checkPermanentLocked(user);
    }
    
    public static Boolean checkPassword(User user, String plainPassword) {
        if (CommonUtils.isEmpty(user)) {
            return false;
        }
        // The user's own authentication type takes precedence, the system default applies when it
        // has none, and the chosen type does the actual comparison.
        AuthenticationType authType = CommonUtils.emptySub(user.getAuthenticationType(),
                SystemProperties.getDefaultAuthenticationType());
        return authType.authenticate(user, plainPassword);
    }
    
    public static Boolean checkPasswordExpired(EntityDTO user) {
        DateTime passwordExpirationDate = user.getDateTime("passwordExpirationDate");
        // A null date means the password never expires; a date equal to now already counts as
        // expired.
        return passwordExpirationDate != null && !passwordExpirationDate.isAfterNow();
    }
    
    public static Boolean checkPermanentLocked(User user) {
        // With limit 5, five failed attempts and a null unlockTime, this returns true. It never
        // returns true when no limit is configured, and any stored unlockTime, even a past one,
        // makes it false.
        Integer failedLoginAttempts = CommonUtils.nullSub(user.getFailedLoginAttempts(), 0);
        DateTime unlockTime = CastUtils.getDateTime(user.getUnlockTime());
        return unlockTime == null && SystemProperties.getMaxFailedLoginAttempts() != null
                && failedLoginAttempts >= SystemProperties.getMaxFailedLoginAttempts();
    }
    
    public static Boolean checkTemporaryLocked(User user) {
        DateTime unlockTime = CastUtils.getDateTime(user.getUnlockTime());
        // Only an unlock time still in the future counts; a past one leaves the account unlocked
        // here.
        return unlockTime != null && unlockTime.isAfterNow();
    }
    
    public static void cleanLockFields(EntityDTO user) {
        // Writes only when there is something to reset, so an account with no failures and no
        // unlock time causes no doUpdate.
        if (CommonUtils.nullSub(user.getAsInteger("failedLoginAttempts"), 0) > 0
                || !user.isFieldEmpty("unlockTime")) {
            user.set("failedLoginAttempts", 0);
            user.set("unlockTime", null);
            user.doUpdate();
        }
    }
    
    public static void cleanUnlockTime(EntityDTO user) {
        // Clears only the unlock time; the failed-attempt counter keeps its value.
        if (!user.isFieldEmpty("unlockTime")) {
            user.set("unlockTime", null);
            user.doUpdate();
        }
    }
    
    /**
     * The license is consumed before the row is written, so if consumeLicense throws, no session
     * row is inserted. The row's expiration is the user's password expiration date, or now plus
     * MAX_SESSION_LIFE when that date is absent.
     */
    private static void consumeLicenseAndRegisterNewSession(User user, String token) {
        Objects.requireNonNull(token, "token can't be null");
        LicenseManager.consumeLicense(user.getUserId());
        EntityDTO session = new EntityDTO(EntityNameConstants.USERSESSION);
        session.set("userId", user.getUserId());
        session.set("workspaceId", user.getWorkspaceId());
        session.set("token", token);
        session.set("expiration",
                CommonUtils.emptySub(user.getPasswordExpirationDate(), new Date(System.currentTimeMillis() + MAX_SESSION_LIFE)));
        session.doInsert();
        // The cache is asked for the token only after doInsert, so the token's row already exists
        // in USERSESSION.
        ActiveSessionCache.getInstance().get(token);
    }
    
    public static String encryptPassword(String password) {
        // BCrypt.gensalt makes a new random salt on each call, so hashing the same password twice
        // gives different strings; a stored hash has to be checked with BCrypt, not compared as
        // text.
        return BCrypt.hashpw(password, BCrypt.gensalt());
    }
    
    public static String generateConfirmationCode() {
        // Returns 128 random characters; setUserPassword also calls this to overwrite the stored
        // code when a password is set.
        return CommonUtils.randString(128);
    }
    
    // >> TOKEN UTILITIES
    public static String getTokenValue(TokenType tokenType, User user, Map<String, Object> addlFields) {
        // Every claim except tokenType is read from the user; tokenType holds the enum constant's
        // name.
        Map<String, Object> claims = new HashMap<>();
        claims.put("userId", user.getUserId());
        claims.put("loginName", user.getLoginName());
        claims.put("fullName", user.getFullName());
        claims.put("roleId", user.getRoleId());
        claims.put("roleShortName", user.getRoleShortName());
        claims.put("workspaceId", user.getWorkspaceId());
        claims.put("email", user.getEmail());
        claims.put("timeZone", user.getTimeZoneName());
        claims.put("localization", user.getLocalization());
        claims.put("shortName", user.getShortName());
        claims.put("status", user.getUserStatus());
        claims.put("tokenType", tokenType.name());
        Role role = CacheManager.getInstance().getRole(user.getRoleId());
        // The subsystem claim is added only when the user's current role defines one.
        if (!CommonUtils.isEmpty(role.getSubsystemName())) {
            claims.put("subsystemName", role.getSubsystemName());
        }
        if (!MapUtils.isEmpty(addlFields)) {
            // Extra fields are added last, so one that shares a key with a standard claim, e.g.
            // "roleId", replaces it.
            claims.putAll(addlFields);
        }
        // The JWT's expiry is the token type's expiration time for this user, converted to a
        // timestamp.
        return JWTUtils.generateJWTString("User", claims, CastUtils.getTimestampValue(tokenType.getExpirationTime(user)));
    }
    
    public static Map<String, Object> getNewTokenDTO(User user, Role role, String tokenValue) {
        // Deletes every USERSESSION row of the user before the new one is registered, so a
        // successful call leaves a single row for that user; if the delete fails, the error is
        // only logged and issuing continues.
        try {
            DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.USERSESSION,
                    "USERID=" + user.getUserId());
        } catch (Exception e) {
            log.error("Failed to removed session for" + " userId" + user.getUserId());
        }
        UserStatus userStatus = user.getUserStatus();
        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put("userId", user.getUserId());
        tokenMap.put("userName", user.getLoginName());
        tokenMap.put("fullname", user.getFullName());
        tokenMap.put("roleId", user.getRoleId());
        tokenMap.put("email", user.getEmail());
        // This is the 14-day lifetime as a duration in milliseconds, unlike the expiration date
        // stored in the session row.
        tokenMap.put("expiration", MAX_SESSION_LIFE);
        tokenMap.put("status", userStatus);
        tokenMap.put("roleName", role.getShortName());
        tokenMap.put("localization", user.getLocalization());
        tokenMap.put("lastActivity", user.getLastActivity());
        tokenMap.put("workspaceId", user.getWorkspaceId());
        tokenMap.put("pwtResetCount", user.getPasswordResetCount());
        if (user.getTimeZoneName() != null) {
            // The time zone is looked up in the cache and included only when the user has a zone
            // name.
            tokenMap.put("timeZone", CacheManager.getInstance().getTimeZone(user.getTimeZoneName()));
        }
        // Runs before "value" is put, so a license failure propagates out of this method and no
        // map is returned.
        consumeLicenseAndRegisterNewSession(user, tokenValue);
        tokenMap.put("value", tokenValue);
        return tokenMap;
    }
    
    public static Session getSessionByToken(String token) {
        // A token already in the active cache is returned without consuming a license again; a
        // token seen for the first time is loaded through the cache and charged one license for
        // its user.
        if (ActiveSessionCache.getInstance().hasToken(token)) {
            return ActiveSessionCache.getInstance().get(token);
        } else {
            Session session = ActiveSessionCache.getInstance().get(token);
            // Optional keeps this log line from throwing when the cache returned no session.
            log.info("Consuming new License for user "+ Optional.ofNullable(session).map(Session::getUserId).orElse(null) );
            try {
                LicenseManager.consumeLicense(session.getUserId());
            } catch (RuntimeException e) {
                // A session the licence refuses must not stay cached: the next request would pass unchecked
                ActiveSessionCache.getInstance().remove(token);
                throw e;
            }
            return session;
        }
    }
    
    protected static Integer getUserIdByToken(final String token) {
        Session session = ActiveSessionCache.getInstance().get(token);
        return session.getUserId();
    }
    
    public static String getUserLockedMessage(EntityDTO user) {
        // The message depends only on whether unlockTime is set. With a time, the temporary-lock
        // message shows it in the user's own time zone as dd/MM/yyyy HH:mm:ss; without one, the
        // permanent-lock message is used.
        if (!user.isFieldEmpty("unlockTime")) {
            String unlockTime = DataFormatUtils.formatDateTime(
                    user.getDateTimeWithTimeZone("unlockTime", user.getAsString("timeZone")), "dd/MM/yyyy HH:mm:ss");
            return LocalizationService.getInstance().getLocalizedSystemMessage("SecurityUtils.userTemporarilyLocked",
                    unlockTime);
        } else {
            return LocalizationService.getInstance().getLocalizedSystemMessage("SecurityUtils.userPermanentlyLocked");
        }
    }
    
    public static void processUserFailedLogin(EntityDTO user) {
        // увеличение счетчика ошибочных попыток ввода пароля
        Integer failedLoginAttempts = CommonUtils.nullSub(user.getAsInteger("failedLoginAttempts"),
                0) + 1;
        user.set("failedLoginAttempts", failedLoginAttempts);
        String userInfo = user.getAsString("loginName") + " (id=" + user.getId() + ")";
        // если в системных настройках указан лимит ошибочных попыток входа
        if (SystemProperties.getMaxFailedLoginAttempts() != null) {
            // если лимит превышен
            if (failedLoginAttempts % SystemProperties.getMaxFailedLoginAttempts() == 0) {
                // если задан интервал блокировки, то рассчитываем дату/время разблокировки
                if (SystemProperties.getFailedLoginLockInterval() != null) {
                    // The lock interval is in minutes: 15 sets unlockTime to now plus 15 minutes.
                    DateTime unlockTime = DateTime.now().plusMinutes(SystemProperties.getFailedLoginLockInterval());
                    user.set("unlockTime", unlockTime);
                } else {
                    // если интервал не задан, то считаем учетную запись вечно заблокированной
                    user.set("unlockTime", null);
                }
                log.warn("User " + userInfo + " has been locked after " + failedLoginAttempts
                        + " failed login attempts. Account unlock time: "
                        + CommonUtils.nullSub(user.getAsString("unlockTime"), "permanently"));
            } else {
                log.warn("Failed Login Attempt: User " + userInfo + ". "
                        + (SystemProperties.getMaxFailedLoginAttempts()
                                - failedLoginAttempts % SystemProperties.getMaxFailedLoginAttempts())
                        + " attempts left to lock");
            }
        } else {
            log.warn("Failed Login Attempt: User " + userInfo + ".");
        }
        // Saved in every branch, so the incremented counter is stored even when no limit is
        // configured.
        user.doUpdate();
    }
    
    public static void processResotrePasswordRequest(EntityDTO user) {
        // генерация и сохранение нового кода подтверждения
        UserStatus userStatus = UserStatus.fromString(user.getAsString("status"));
        // Only REGISTERED and INVITED users may restore a password; any other status raises a
        // localized validation error before anything is changed.
        if (userStatus != UserStatus.REGISTERED && userStatus != UserStatus.INVITED) {
            throw new LocalizedValidationException("SecurityUtils.userNotRegistered");
        }
        // The new code is stored before the notification is sent, and the same user entity is
        // passed to the template.
        user.set("confirmationCode", generateConfirmationCode());
        user.doUpdate();
        // рассылка сообщения в системе и на email
        NotificationUtils.sendNotification(user.getKeyValue(), NotificationUtils.RESTORE_PASSWORD_TEMPLATE_ID, user,
                user);
    }
    
    /**
     * Only sets fields on the entity and does not call doUpdate, so the caller has to save the
     * user afterwards.
     */
    public static void setUserPassword(EntityDTO user, String newPassword) {
        // Complexity is checked before hashing, so a rejected password leaves the entity
        // unchanged.
        UserUtils.validatePasswordComplexity(newPassword);
        user.set("loginPass", encryptPassword(newPassword));
        // задаем срок действия пароля
        user.set("passwordExpirationDate",
                DateTime.now().plusMonths(UserUtils.PWD_LIFE_TIME));
        // сбрасываем счетчик ошибочных попыток ввода пароля
        user.set("failedLoginAttempts", 0);
        // разблокируем учетную запись
        user.set("unlockTime", null);
        // Увеличиваем счетчик сброса пароля
        user.set("LOGINPASSRESETCOUNT",CommonUtils.emptySub(user.getAsInteger("LOGINPASSRESETCOUNT"), 0)+1);
        //сбрасываем код подтверждения
        user.set("confirmationCode", generateConfirmationCode());
    }
    
    /**
     * A failure in the cache-wide check is logged with its cause and never thrown to the caller.
     */
    public static void validateSessions() {
        try {
            ActiveSessionCache.getInstance().validateSessions();
        } catch (Exception e) {
            log.error("Failed validateSessions: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * A null session and any exception from isValid both count as invalid; isValid itself
     * invalidates the token of a session that fails its checks.
     */
    public static boolean validateSession(final Session session) {
        if (session == null) {
            return false;
        }
        try {
            return session.isValid();
        }catch (Exception e) {
            return false;
        }
    }

}

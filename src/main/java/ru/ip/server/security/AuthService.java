/*
 * Authenticates a user by login name or email plus password, then issues a token and builds the
 * login response. login runs its checks in a fixed order: empty password, user lookup, lock state,
 * user and email status, password, access expiry, password expiry, role. Most failures return the
 * same invalid-login message, so a missing user looks like a wrong password. On success it records
 * a LOGIN history entry and gets a token from SecurityUtils. It then stores a new confirmation
 * code and writes the user back with DatabaseUtils.directUpdate. Mobile tokens also carry a device
 * id and a per-user, per-device topic name created on first use.
 */
package ru.ip.server.security;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.VersionInfo;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.menu.MenuItem;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class AuthService {

    private static final Log log = Log.getLogger(AuthService.class.getName());

    private static final String USER_LOGGED_IN_MESSAGE = "User %s has logged in";

    private static final String EMAIL_STATUS_FORM_FIELD = "emailStatus";
    private static final String USER_STATUS_FORM_FIELD = "userStatus";

    public static final String TOKEN_VALIDATION_STATUS_AUTHORIZED = "AUTHORIZED";
    public static final String TOKEN_VALIDATION_STATUS_UNAUTHORIZED= "UNAUTHORIZED";

    /**
     * Returns an AuthResult instead of throwing. A LicenseException becomes an UNAUTHORIZED text
     * result carrying its cause message. Any other exception is logged with its stack trace and
     * turned into the generic invalid-login result.
     */
    public AuthResult login(String userName, String email, String plainPassword, TokenType tokenType, String ipAddressOrDeviceId) {
        try {
            // An empty password is rejected before any lookup, so it leaves no login history and
            // does not count as a failed attempt.
            if (CommonUtils.isEmpty(plainPassword)) {
                return getInvalidLoginOrPasswordAuthResult();
            }
            final EntityDTO userDTO = getUserByEmailOrName(email, userName);
            if (userDTO == null || CommonUtils.isEmpty(userDTO)) {
                // Same result as for a wrong password
                return getInvalidLoginOrPasswordAuthResult();
            }
            final User user = new User(userDTO);
            // The password is checked here but acted on later, so the lock and status branches can
            // choose what to reveal. A locked user with a wrong password gets the generic message;
            // with the right password they get the lock message. Both cases record
            // FAILED_LOCKED_USER.
            final boolean passwordValid = SecurityUtils.checkPassword(user, plainPassword);
            // processUserFailedLogin is not called in this branch, so wrong passwords sent while
            // the user is locked add only a history entry.
            if (SecurityUtils.checkTemporaryLocked(user)
                    || SecurityUtils.checkPermanentLocked(user)) {
                SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_LOCKED_USER,
                        ipAddressOrDeviceId, null);
                if (!passwordValid) {
                    return getInvalidLoginOrPasswordAuthResult();
                }
                return new AuthResult(Status.UNAUTHORIZED, MediaType.APPLICATION_JSON,
                        SecurityUtils.getUserLockedMessage(user));
            }

            final UserStatus userStatus = user.getUserStatus();
            final EmailStatus emailStatus = user.getEmailStatus();
            // Unconfirmed email, deactivated or unregistered users get a JSON map of their
            // statuses, built by getUserStatuses, but only when the password is right.
            if (emailStatus == EmailStatus.UNCONFIRMED || userStatus == UserStatus.DEACTIVATED || userStatus == UserStatus.UNREGISTERED) {
                SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_INACTIVE_USER, ipAddressOrDeviceId, null);
                if (!passwordValid) {
                    return getInvalidLoginOrPasswordAuthResult();
                }
                return new AuthResult(Status.UNAUTHORIZED, MediaType.APPLICATION_JSON, getUserStatuses(user));
            }

            // This is the only place processUserFailedLogin runs. A correct password clears the
            // lock fields before the expiry checks, so the fields are cleared even if login then
            // fails on an expiry.
            if (!passwordValid) {
                log.error("Wrong password for user " + userName + " (" + user.getUserId() + ")");
                SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_WRONG_PASSWORD, ipAddressOrDeviceId, null);
                SecurityUtils.processUserFailedLogin(user);
                return getInvalidLoginOrPasswordAuthResult();
            } else {
                SecurityUtils.cleanLockFields(user);
            }

            // Expired access records a history entry; an expired password just below returns
            // without one.
            if (SecurityUtils.checkAccessExpired(user)) {
                SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_ACCESS_EXPIRED, ipAddressOrDeviceId, null);
                return new AuthResult(Status.UNAUTHORIZED, MediaType.TEXT_PLAIN,
                        LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.accessExpired"));
            }

            if (SecurityUtils.checkPasswordExpired(user)) {
                return new AuthResult(Status.UNAUTHORIZED, MediaType.TEXT_PLAIN,
                        LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.passwordExpired"));
            }

            // A user without a role can't log in
            if (user.isFieldEmpty("roleId")) {
                return new AuthResult(Status.UNAUTHORIZED, MediaType.TEXT_PLAIN,
                        LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.userWithoutRole"));
            }
            final Role role = CacheManager.getInstance().getRole(user.getAsInteger("roleId"));
            // A missing role throws ServerException, which the generic catch turns into the
            // invalid-login result.
            if (CommonUtils.isEmpty(role)) {
                throw new ServerException(String.format("Role with id=%s not found", user.getAsInteger("roleId")));
            }

            final Map<String, Object> responseMap = new HashMap<>();
            // Preregistered and invited users are switched to REGISTERED in memory. The change is
            // saved only by directUpdate at the end, so it is lost if any later step throws.
            if (userStatus == UserStatus.PREREGISTERED || userStatus == UserStatus.INVITED) {
                user.set("status", UserStatus.REGISTERED);
            }

            // The token must exist before addLoginHistory, which stores the token value with the
            // LOGIN event.
            Map<String, Object> addlFields = getTokenAdditionalFields(user, tokenType, ipAddressOrDeviceId);
            final String tokenValue = SecurityUtils.getTokenValue(tokenType, user, addlFields);
            Map<String, Object> tokenDTO = SecurityUtils.getNewTokenDTO(user, role, tokenValue);
            log.info(String.format(USER_LOGGED_IN_MESSAGE, userName));
            SecurityUtils.addLoginHistory(user.getKeyValue(), LoginHistoryEventType.LOGIN, ipAddressOrDeviceId, tokenValue);
            responseMap.put("token", tokenDTO);
            final Map<String, Object> systemProperties = new HashMap<>();
            // SystemProperties is always sent as an empty map here.
            responseMap.put("SystemProperties", systemProperties);
            // Falls back to "#/login" when the role's default menu cannot be loaded.
            responseMap.put("href", getMenuHref(role));
            responseMap.put("message_list", ContextUtils.getMessages());
            responseMap.put("app_version", VersionInfo.getShortVersion());
            // A fresh confirmation code is set on every successful login and saved together with
            // the status change.
            user.set("confirmationCode", SecurityUtils.generateConfirmationCode());
            DatabaseUtils.directUpdate(user);
            return new AuthResult(Status.OK, MediaType.APPLICATION_JSON, responseMap, tokenValue);
        } catch (LicenseException le) {
            log.error("login LicenseException: " + ExceptionUtils.getCauseMessage(le));
            return new AuthResult(Status.UNAUTHORIZED, MediaType.TEXT_PLAIN,
                    ExceptionUtils.getCauseMessage(le));
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.error("login Exception: " + ExceptionUtils.getCauseMessage(e));
            return getInvalidLoginOrPasswordAuthResult();
        }
    }

    private AuthResult getInvalidLoginOrPasswordAuthResult() {
        return new AuthResult(Status.UNAUTHORIZED, MediaType.TEXT_PLAIN,
                LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.invalidLoginOrPassword"));
    }

    /**
     * Any exception, including a null menu item failing on getHref, is logged and yields
     * "#/login".
     */
    private String getMenuHref(Role role) {
        try {
            MenuItem defMenu = CacheManager.getInstance().getMenuItem(role.getDefMenuId());
            return defMenu.getHref();
        } catch (Exception e) {
            log.error("Failed to load defaultMenu with id=" + role.getDefMenuId(), e);
            return "#/login";
        }
    }

    /**
     * Uses the login name from the current session context as both email and name. If a user
     * record is found, its id goes to SessionManager.invalidateSessionByUserId; otherwise nothing
     * happens.
     */
    public void logout() {
        String userName = SessionContextHolder.getContext().getUser().getLoginName();
        final EntityDTO user = getUserByEmailOrName(userName, userName);
        if (user != null) {
            SessionManager.invalidateSessionByUserId(user.getId());
        }
    }

    /**
     * Null or empty tokens fail without a lookup. Any exception from the lookup also counts as
     * invalid, and a found session must be non-empty.
     */
    public boolean validateToken(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        try {
            Session session = SecurityUtils.getSessionByToken(token);
            return session != null && !session.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The chosen identifier is bound to one parameter that is matched against both the email and
     * loginname columns. A value equal to some user's login name therefore matches that user even
     * when it is passed as an email. With no identifier the lookup is skipped and null is
     * returned.
     */
    private EntityDTO getUserByEmailOrName(String email, String userName) {
        final String userIdentifier = CommonUtils.nullSub(email, userName);
        if (userIdentifier == null) {
            return null;
        }
        return QueryUtils.select().from(EntityNameConstants.USER).where("email=:uname or loginname=:uname")
                .bind("uname", userIdentifier)
                .skipLinkedFields(true).skipCalculatedFields(true).getRecord();
    }

    /**
     * Returns an empty map for a null user; otherwise maps userStatus and emailStatus to the
     * enums' stored names.
     */
    public static Map<String, String> getUserStatuses(User user) {
        Map<String, String> statuses = new HashMap<>();
        if (user != null) {
            final UserStatus userStatus = user.getUserStatus();
            final EmailStatus emailStatus  = user.getEmailStatus();
            statuses.put(USER_STATUS_FORM_FIELD, userStatus.getName());
            statuses.put(EMAIL_STATUS_FORM_FIELD, emailStatus.getName());
        }
        return statuses;
    }

    /**
     * Only MOBILE tokens get extra fields, and for them the address argument is taken as the
     * device id; other token types get an empty map.
     */
    private Map<String, Object> getTokenAdditionalFields(final User user, final TokenType tokenType, final String ipAddressOrMobileId) {
        final Map<String, Object> addlFields = new HashMap<>();
        if (TokenType.MOBILE.equals(tokenType)) {
            addlFields.put("deviceId", ipAddressOrMobileId);
            addlFields.put("kafkaTopic", getOrCreateKafkaTopicId(user, ipAddressOrMobileId));
        }
        return addlFields;
    }

    /**
     * Reuses the short name of an existing topic for this user and device. Otherwise it inserts a
     * new record named by a random UUID, so each user and device pair keeps one name across
     * logins.
     */
    private String getOrCreateKafkaTopicId(final User user, final String deviceId) {
        EntityDTO kafkaTopic = QueryUtils.select().from("kafkatopic")
                .where("userId=:_u_id and deviceId=:_d_id").bind("_u_id", user.getId()).bind("_d_id", deviceId)
                .getRecord();
        if (!CommonUtils.isEmpty(kafkaTopic)) {
            return kafkaTopic.getShortName();
        }
        final String shortName = CommonUtils.getRandomUUIDAsString();
        kafkaTopic = new EntityDTO("kafkatopic");
        kafkaTopic.set("userId", user.getId());
        kafkaTopic.set("deviceId", deviceId);
        kafkaTopic.set("isNew", true);
        kafkaTopic.set(FieldNameConstants.WORKSPACE_ID, user.getWorkspaceId());
        kafkaTopic.set(FieldNameConstants.SHORT_NAME, shortName);
        kafkaTopic.doInsert();
        return kafkaTopic.getShortName();
    }
}

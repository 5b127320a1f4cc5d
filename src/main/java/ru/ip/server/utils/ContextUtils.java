/*
 * Reads and updates the session context that SessionContextHolder currently holds: the user and
 * workspace, messages, environment variables, download attachments, affected records, events, the
 * URI path and display search fields. Most methods fetch that context and, when it is null, do
 * nothing or return null, an empty list or an empty Optional. Messages that cannot be stored are
 * written to the log instead. Environment variables form a per-context map that carries flags such
 * as the skip settings and the searchFields map. The favorites-id methods are the exception: they
 * use the context directly and need it to be present.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.ExecutionEvent;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.security.AffectedRecord;
import ru.ip.server.security.SessionContext;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.User;

/** Context utils */
public class ContextUtils {
    /**
     * Used when a message has no context to go to, and when no display name can be extracted from
     * the URI path.
     */
    private static final Log log = Log.getLogger(ContextUtils.class.getName());

    /**
     * Never instantiated; every member is static.
     */
    private ContextUtils() {
        //private
    }

    /**
     * Get user id
     *
     * @return user id
     */
    public static Integer getCurrentUserId() {
        return SessionContextHolder.getUserId();
    }

    /**
     * Get current workspace user id
     *
     * @return current workspace user id
     */
    public static Integer getCurrentWorkspaceUserId() {
        // Any exception from the workspace-user cache lookup is discarded, and the method then
        // returns null, so callers get null rather than an exception.
        try {
            return CacheManager.getInstance().getWorkspaceUserIdByUserId(getCurrentUserId());
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Get workspace id
     *
     * @return workspace id
     */
    public static Integer getWorkspaceId() {
        return SessionContextHolder.getWorkspaceId();
    }

    /**
     * Get workspace schema name
     *
     * @return workspace schema name
     */
    public static String getWorkspaceSchemaName() {
        return SessionContextHolder.getWorkspaceSchemaName();
    }

    /**
     * Get user login
     *
     * @return user login
     */
    public static String getCurrentUserLogin() {
        // These user-derived getters return null when there is no context, no user, or the user's
        // own value is null, because Optional.map turns a null result into empty.
        return Optional.ofNullable(getCurrentUser()).map(User::getLoginName).orElse(null);
    }

    public static String getCurrentUserRoleShortName() {
        return Optional.ofNullable(getCurrentUser()).map(User::getRoleShortName).orElse(null);
    }

    public static Integer getCurrentUserRoleId() {
        return Optional.ofNullable(getCurrentUser()).map(User::getRoleId).orElse(null);
    }

    public static String getCurrentLocalization() {
        // Falls back to the system default language when there is no user or the user's
        // localization is null.
        return Optional.ofNullable(getCurrentUser()).map(User::getLocalization).orElse(SystemProperties.getInstance().getDefaultLanguage());
    }

    /**
     * Get user
     *
     * @return user
     */
    public static User getCurrentUser() {
        // The context may exist without a user, so a null result means either no context or no
        // user.
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            return sessionContext.getUser();
        }
        return null;
    }

    /**
     * Add message
     *
     * @param message message
     */
    public static void addMessage(Message message) {
        // Without a context the message is still recorded, but only as an info log line built from
        // its string form.
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            sessionContext.addMessage(message);
        } else {
            log.info("Undisplayed message: " + message);
        }
    }

    /**
     * Add success message
     *
     * @param messageText messageText
     */
    public static void addMessage(String messageText) {
        addMessage(new Message(messageText, MessageType.SUCCESS));
    }

    /**
     * Converts the throwable to its error message (an ERROR-type message) and adds it.
     */
    public static void addMessage(Throwable e) {
        addMessage(ExceptionUtils.getErrorMessage(e));
    }

    /**
     * Add message
     *
     * @param messageText messageText
     * @param messageType messageType
     */
    public static void addMessage(String messageText, MessageType messageType) {
        addMessage(new Message(messageText, messageType));
    }

    /**
     * Add localized system message
     *
     * @param messageCode message code for localization
     * @param messageType messageType
     */
    public static void addLocalizedMessage(String messageCode, MessageType messageType) {
        // The text is looked up by code among the localized system messages and then goes through
        // addMessage, so with no context it also ends up in the log.
        String messageText = LocalizationService.getInstance().getLocalizedSystemMessage(messageCode);
        addMessage(new Message(messageText, messageType));
    }

    /**
     * Same as the two-argument form, except that args are passed to the localization lookup along
     * with the code.
     */
    public static void addLocalizedMessage(String messageCode, MessageType messageType, Object... args) {
        String messageText = LocalizationService.getInstance().getLocalizedSystemMessage(messageCode, args);
        addMessage(new Message(messageText, messageType));
    }

    /**
     * Add message
     *
     * @param messageText messageText
     * @param level level
     */
    public static void addMessage(String messageText, String level) {
        addMessage(new Message(messageText, level));
    }

    /**
     * Get messages
     *
     * @return list of messages
     */
    public static List<Message> getMessages() {
        // Returns a new list, so adding to or removing from it does not change the context's
        // messages; with no context it is empty.
        List<Message> messages = new ArrayList<>();
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            messages.addAll(sessionContext.getMessages());
        }
        return messages;
    }

    /**
     * Add environment variable
     *
     * @param varName varName
     * @param varValue varValue
     */
    public static void addEnvironmentVar(String varName, Object varValue) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            // With no context the variable is dropped without any log entry.
            sessionContext.addEnvironmentVar(varName, varValue);
        }
    }

    public static void setEnvironmentVars(Map<String, Object> envFields) {
        // A null or empty map is a no-op; otherwise each entry is stored through
        // setEnvironmentVar.
        if (envFields == null || envFields.isEmpty()) {
            return;
        }
        envFields.forEach(ContextUtils::setEnvironmentVar);
    }

    public static void setEnvironmentVar(String varName, Object varValue) {
        addEnvironmentVar(varName, varValue);
    }

    public static Map<String, Object> getEnvironmentVars() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            // Returns null with no context, which getEnvironmentVar checks before reading a key.
            return sessionContext.getEnvironmentVars();
        }
        return null;
    }

    /**
     * Add attachment for download
     *
     * @param clientAttachmentDTO clientAttachmentDTO
     */
    public static void addDownloadAttachment(ClientAttachmentDTO clientAttachmentDTO) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            // With no context the attachment is dropped.
            sessionContext.addDownloadAttachment(clientAttachmentDTO);
        }
    }

    /**
     * Add attachment for download
     *
     * @param fileName fileName
     * @param data data
     */
    public static void addDownloadAttachment(String fileName, byte[] data) {
        addDownloadAttachment(new ClientAttachmentDTO(fileName, data));
    }

    /**
     * Set attachments for download
     *
     * @param clientAttachmentDTOs attachments list
     */
    public static void setDownloadAttachments(List<ClientAttachmentDTO> clientAttachmentDTOs) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            sessionContext.setDownloadAttachments(clientAttachmentDTOs);
        }
    }

    /**
     * Get attachments for download
     *
     * @return attachments for download
     */
    public static List<ClientAttachmentDTO> getDownloadAttachments() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            // Returns null with no context, unlike getAffectedRecords, which returns an empty
            // list.
            return sessionContext.getDownloadAttachments();
        }
        return null;
    }

    /**
     * Get context tag
     *
     * @return context tag
     */
    public static String getContextTag() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            return sessionContext.getContextTag();
        }
        return null;
    }

    /**
     * Get contex token
     *
     * @return token
     */
    public static String getToken() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            return sessionContext.getToken();
        }
        return null;
    }

    public static String getIpAddress() {
        // Null when there is no context or the context holds no IP address.
        return Optional.ofNullable(SessionContextHolder.getContext()).map(SessionContext::getIpAddress).orElse(null);
    }

    public static Boolean getSkipDisplayUserSettings() {
        return getBooleanEnvVar("skipDisplayUserSettings", false);
    }
    public static Boolean getSkipDisplayAddlFilter() {
        // The key read here is "__skipDisplayDefaultFilter", the same key that
        // setSkipDisplayDefaultFilter writes.
        return getBooleanEnvVar("__skipDisplayDefaultFilter", false);
    }
    public static void setSkipDisplayUserSettings(Boolean skipFlag) {
        addEnvironmentVar("skipDisplayUserSettings", CommonUtils.nullSub(skipFlag, false));
    }
    public static void setSkipDisplayDefaultFilter(Boolean skipFlag) {
        addEnvironmentVar("__skipDisplayDefaultFilter", CommonUtils.nullSub(skipFlag, false));
    }
    public static void setDisplayUserSettingsFavoritesId(Integer favoritesId) {
        // The favorites id is a field on the context, not an environment variable, and the context
        // is dereferenced directly, so a context must be present.
        SessionContextHolder.getContext().setFavoritesId(favoritesId);
    }
    public static Integer getDisplayUserSettingsFavoritesId() {
        return SessionContextHolder.getContext().getFavoritesId();
    }

    public static Boolean getSkipCalendarEventMapping() {
        return getBooleanEnvVar("skipCalendarEventMapping", false);
    }

    public static Boolean getBooleanEnvVar(String varName, Boolean defaultValue) {
        // The variable is read through getEnvironmentVar, so it is absent both when it is unset
        // and when there is no context; the raw value is converted by CastUtils.getBooleanValue
        // and then combined with defaultValue by CommonUtils.nullSub.
        return CommonUtils.nullSub(CastUtils.getBooleanValue(getEnvironmentVar(varName)), defaultValue);
    }

    public static void setSkipCalendarEventMapping(Boolean skipMapping) {
        // Stores skipMapping as given, without the nullSub step used by the two setSkipDisplay
        // setters; getSkipCalendarEventMapping reads it back with a default of false.
        addEnvironmentVar("skipCalendarEventMapping", skipMapping);
    }

    /**
     * Get local environment variable
     *
     * @param envVarName variable name
     * @return variable value
     */
    public static Object getEnvironmentVar(String envVarName) {
        // Returns null both when there is no context and when the key is missing.
        Map<String, Object> envVars = getEnvironmentVars();
        if (envVars != null) {
            return envVars.get(envVarName);
        }
        return null;
    }

    /**
     * Get search fields local environment variable
     *
     * @return variable value
     */
    public static Optional<Map<String, Object>> getSearchFieldsVar() {
        // A present value must be a Map: the cast is checked only against Map itself, so any other
        // type throws ClassCastException, and the key and value types are not checked.
        return Optional.ofNullable(getEnvironmentVar("searchFields"))
                .map(searchFields -> (Map<String, Object>) searchFields);
    }

    public static void logSessionInfo() {
        SessionContextHolder.logSessionInfo();
    }

    /**
     * Add affected record to the context
     * 
     * @param entityTypeId entity type id
     * @param recordId record id
     */
    public static void addAffectedRecord(Integer entityTypeId, Integer recordId) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            sessionContext.addAffectedRecord(entityTypeId, recordId);
        }
    }

    /**
     * Add execution event to the context
     * 
     * @param executionEvent execution event
     */
    public static void addExecutionEvent(ExecutionEvent executionEvent) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            sessionContext.addExecutionEvent(executionEvent);
        }
    }

    /**
     * Register update event for a record tag
     * 
     * @param recordTag record tag
     */
    public static void registerUpdateEvent(String recordTag) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            sessionContext.registerUpdateEvent(recordTag);
        }
    }

    /**
     * Register transition event for a record tag
     *
     * @param recordTag record tag
     * @param transitionId transition id
     */
    public static void registerTransitionEvent(String recordTag, Integer transitionId) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            sessionContext.registerTransitionEvent(recordTag, transitionId);
        }
    }

    /**
     * Get affected records
     * 
     * @return the list of affected records
     */
    public static List<AffectedRecord> getAffectedRecords() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            // With no context a fresh empty list is returned, so callers can iterate without a
            // null check.
            return sessionContext.getAffectedRecords();
        }
        return new ArrayList<>();
    }

    public static Long getCreatedTime() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            return sessionContext.getCreatedTime();
        }
        return null;
    }

    public static String getUriPath() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            return sessionContext.getUriPath();
        }
        return null;
    }

    public static void setUriPath(String uriPath) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            sessionContext.setUriPath(uriPath);
        }
    }

    public static String getCurrentDisplayViewName() {
        // Paths under "/client_utils/" never name a display, so they yield null before any
        // parsing.
        String uriPath = getUriPath();
        if (uriPath == null || uriPath.contains("/client_utils/")) {
            return null;
        }
        // Strips the leading view prefix, then any later segment and the query string; for example
        // "/v2/view/123?x=1" becomes "123", and "/view/subview/orders/5" becomes "orders".
        String displayName = uriPath.replaceAll("(?:/v2)*/view/*(?:subview/)*|/.*|\\?.*", "");
        // Digits are looked up as a display id and any other non-empty name as a display name;
        // both paths read the view name from the cached description.
        if (StringUtils.isNumeric(displayName)) {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(Integer.valueOf(Integer.parseInt(displayName)));
            return displayDescription.getViewName();
        } else if (!displayName.isEmpty()) {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayName);
            return displayDescription.getViewName();
        } else {
            // Reached only when the stripped name is empty; for example, with "/v2/other" the
            // whole path matches "/.*" and is removed.
            log.error("Display name=" + displayName + " not found in UriPath=" + uriPath);
        }

        return null;
    }

    public static String getLocalization() {
        // Behaves the same as getCurrentLocalization.
        return Optional.ofNullable(getCurrentUser()).map(User::getLocalization).orElse(SystemProperties.getInstance().getDefaultLanguage());
    }

    /**
     * Get subquery with cluster nodes endpoints for one to many queries:
     * <pre>{@code
     * select 'host1:port1'\:\:text as address
     * union all
     * select 'host2:port2'\:\:text as address
     * union all
     * select 'host3:port3'\:\:text as address}</pre>
     *
     * @return subquery with cluster nodes endpoints
     */
    public static String getClusterNodesQuerySql() {
        // With endpoints a and b the result is "select 'a'\:\:text as address" and "select
        // 'b'\:\:text as address", joined by "\n union all \n"; with no cluster nodes it is the
        // empty string.
        return ServerContext.getInstance().getClusterNodes().stream().map(n -> "select '" + n.getEndpointAddress() + "'\\:\\:text as address").collect(Collectors.joining("\n union all \n"));
    }

    /**
     * Add list of search fields to the context
     *
     * @param searchFieldValues list of search fields
     */
    public static void addDisplayContext(DisplaySearchFields searchFieldValues) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            // With no context the search fields are dropped.
            sessionContext.addDisplayContext(searchFieldValues);
        }
    }

    public static Optional<DisplaySearchFields> getDisplaySearchFields(Integer displayId) {
        // Empty when there is no context or when the context has nothing stored for displayId.
        return Optional.ofNullable(SessionContextHolder.getContext()).map(context -> context.getDisplaySearchFields(displayId));
    }
}

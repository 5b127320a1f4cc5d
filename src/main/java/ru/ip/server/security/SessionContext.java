/*
 * Carries the state of one authenticated request or job: token, user, user id and workspace id in
 * userContext, plus environment variables, messages, download attachments, changed records, recent
 * execution events, event statistics and display search fields. The public constructors resolve a
 * User through CacheManager from a token, a user id or a Session, throw IllegalArgumentException
 * when none is found, and stamp createdTime and contextTag. Package-level factories build system
 * and daemon contexts with a null token and isSystem set. getMap merges the two maps for callers,
 * and logSessionInfo writes the whole state to the log with the token left out.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.joda.time.DateTime;

import ru.ip.server.VersionInfo;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.logging.EntityEventStatistics;
import ru.ip.server.logging.ExecutionEvent;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class SessionContext {

    /**
     * Keys into userContext. getMap() puts environmentContext on top of these, so an environment
     * variable with the same name hides the user value.
     */
    public static final String TOKEN = "currentToken";
    public static final String USER_ID = "currentUserId";

    public static final String WORKSPACE_USER_ID = "currentWorkspaceUserId";
    public static final String USER = "currentUser";

    public static final String WORKSPACE_ID = "workspaceId";
    public static final String CLONED_SOURCE_ID = "clonedSourceId";


    private static final Log log = Log.getLogger(SessionContext.class.getName());

    /**
     * Built by getContextTag from the user id and createdTime, e.g. user 42 at 1700 ms gives
     * "U42T1700"; two contexts for one user made in the same millisecond get equal tags.
     */
    private String contextTag; // Уникальный id сессии
    private Long createdTime;

    /**
     * Filled only by the constructors, the factories and setUser; the getters cast its values
     * back, so each key must hold the type its getter expects.
     */
    private final Map<String, Object> userContext = new HashMap<>();
    /**
     * Filled by addEnvironmentVar; getEnvironmentVars hands out this map itself, so a caller's
     * changes are seen by getMap and logSessionInfo.
     */
    private final Map<String, Object> environmentContext = new HashMap<>();
    /**
     * getMessages returns this list itself, so callers read and may change the live list.
     */
    private final List<Message> messageContext = new ArrayList<>();

    /**
     * Список записей, подготовленных к выгрузке
     */
    private List<ClientAttachmentDTO> downloadAttachments = new ArrayList<>();

    /**
     * Список изменных записей для журнала изменений
     */
    private final List<AffectedRecord> affectedRecords = new ArrayList<>();

    /**
     * Стэк последних событий выполнения
     */
    private final Queue<ExecutionEvent> executionEvents = new CircularFifoQueue<>(100);

    /**
     * Counts update and transition events per record tag, fed by registerUpdateEvent and
     * registerTransitionEvent.
     */
    private final EntityEventStatistics entityEventStatistics = new EntityEventStatistics();

    /**
     * Контекст отображений
     */
    private final DisplayContext displayContext = new DisplayContext();

    private String uriPath;

    /**
     * Set to true only by getSystemContext and getDaemonContext; every public constructor leaves
     * it false.
     */
    private boolean isSystem = false;

    /**
     * Copied from the Session only in the Session constructor; token-based, user-id-based, system
     * and daemon contexts keep null.
     */
    private String ipAddress;

    /**
     * Starts at 0 rather than null, so getFavoritesId returns 0 until setFavoritesId is called.
     */
    private Integer favoritesId = 0;

    /**
     * Used only by the static factories, which set user, token, createdTime and contextTag
     * themselves.
     */
    private SessionContext() {
    }

    /**
     * A failure here is logged and rethrown, so no context without user, token, createdTime or
     * contextTag reaches the caller.
     */
    public SessionContext(String authToken) {
        try {
            // setContents resolves the token to a user id through SecurityUtils and then goes down
            // the same path as the user-id constructor.
            this.setContents(authToken);
        } catch (Exception e) {
            log.info("Failed to set SessionContext for authToken");
            ExceptionUtils.getCauseMessage(e);
            // The rethrow needs no throws clause because setContents declares no checked
            // exception, so e can only be unchecked.
            throw e;
        }
    }

    public SessionContext(String authToken, Integer userId) {
        try {
            // The given user id is not matched against the token; only the user cache is
            // consulted.
            this.setContents(authToken, userId);
        } catch (Exception e) {
            log.info("Failed to set SessionContext for user: " + userId);
            ExceptionUtils.getCauseMessage(e);
            throw e;
        }
    }

    /**
     * Like the token-based constructors, this one throws for an unknown user instead of
     * returning a half-filled context.
     */
    public SessionContext(Session session) {
        // The user comes from the cache by the session's user id, so a Session already looked up
        // skips the SecurityUtils token resolution.
        User user = CacheManager.getInstance().getUser(session.getUserId());
        if (user == null) {
            throw new IllegalArgumentException("Unknown user");
        }
        this.userContext.put(TOKEN, session.getToken());
        this.setUser(user);
        this.ipAddress = session.getIpAddress();
        this.createdTime = System.currentTimeMillis();
        this.contextTag = getContextTag(user.getUserId(), this.createdTime);
    }

    public void addDownloadAttachment(ClientAttachmentDTO attachmentId) {
        // setDownloadAttachments may store null, so the list is re-created on the first add after
        // that.
        if (this.downloadAttachments == null) {
            this.downloadAttachments = new ArrayList<>();
        }
        this.downloadAttachments.add(attachmentId);
    }

    public void addEnvironmentVar(String varName, Object varValue) {
        this.environmentContext.put(varName, varValue);
    }

    public void addMessage(Message message) {
        messageContext.add(message);
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public String getContextTag() {
        return contextTag;
    }

    public List<ClientAttachmentDTO> getDownloadAttachments() {
        return downloadAttachments;
    }

    public Map<String, Object> getEnvironmentVars() {
        return this.environmentContext;
    }

    public Map<String, Object> getMap() {
        // Returns a fresh merged copy; changing it does not touch the context. On a key clash
        // environmentContext wins, because it is added second.
        final Map<String, Object> resultMap = new HashMap<>(this.userContext);
        resultMap.putAll(this.environmentContext);
        return resultMap;
    }

    public List<Message> getMessages() {
        return messageContext;
    }

    public User getUser() {
        // Non-null for any built context, since every construction path calls setUser.
        return (User) this.userContext.get(USER);
    }

    public Integer getUserId() {
        return (Integer) this.userContext.get(USER_ID);
    }

    public Integer getWorkspaceId() {
        // Usually the user's own workspace, but a daemon context replaces it with the workspaceId
        // passed to getDaemonContext.
        return (Integer) this.userContext.get(WORKSPACE_ID);
    }

    public String getUriPath() {
        return this.uriPath;
    }

    public Integer getFavoritesId() {
        return favoritesId;
    }

    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    private void setContents(String authToken) {
        // A token that resolves to no user id ends in IllegalArgumentException before any field is
        // set.
        final Integer userId = SecurityUtils.getUserIdByToken(authToken);
        if (userId == null) {
            throw new IllegalArgumentException("Session with token " + authToken + " not found");
        }
        this.setContents(authToken, userId);
    }

    private void setContents(String authToken, Integer userId) {
        // The cache may return null here; the next overload turns that into
        // IllegalArgumentException.
        User user = CacheManager.getInstance().getUser(userId);
        this.setContents(authToken, user);
    }

    private void setContents(String authToken, User user) {
        if (user == null) {
            throw new IllegalArgumentException("Unknown user");
        }
        this.userContext.put(TOKEN, authToken);
        this.setUser(user);
        // createdTime is set before the tag, since getContextTag reads it.
        this.createdTime = System.currentTimeMillis();
        contextTag = getContextTag(user.getUserId(), this.createdTime);
    }

    public void setDownloadAttachments(List<ClientAttachmentDTO> downloadAttachments) {
        this.downloadAttachments = downloadAttachments;
    }

    public void setFavoritesId(Integer favoritesId) {
        this.favoritesId = favoritesId;
    }

    public List<AffectedRecord> getAffectedRecords() {
        return affectedRecords;
    }

    public void addAffectedRecord(Integer entityTypeId, Integer entityId) {
        affectedRecords.add(new AffectedRecord(entityTypeId, entityId));
    }

    public void addExecutionEvent(ExecutionEvent executionEvent) {
        // The queue holds 100 entries; once full, each add drops the oldest event, so
        // logSessionInfo shows at most the last 100.
        executionEvents.add(executionEvent);
    }

    private static String getContextTag(Integer userId, Long contextCreatedTime) {
        return "U" + userId
                + "T" + contextCreatedTime;
    }

    static SessionContext getSystemContext(Integer workspaceId) {
        // Checked here as well as in SessionContextHolder, since any class in the package can call
        // this factory directly.
        if (workspaceId == null) {
            throw new IllegalArgumentException("workspaceId can't be null");
        }
        SessionContext sc = new SessionContext();
        // The system user is built in memory with the ADMINISTRATOR role and the given workspace,
        // so setUser stores that workspaceId.
        User systemUser = User.getSystemUser(workspaceId);
        sc.setUser(systemUser);
        // TOKEN is stored as an explicit null, so the key exists in getMap with a null value.
        sc.userContext.put(SessionContext.TOKEN, null);
        sc.createdTime = System.currentTimeMillis();
        sc.contextTag = getContextTag(systemUser.getUserId(), sc.createdTime);
        sc.isSystem = true;
        return sc;
    }

    static SessionContext getDaemonContext(User daemonUser, Integer workspaceId) {
        SessionContext sc = new SessionContext();
        sc.setUser(daemonUser);
        sc.userContext.put(SessionContext.TOKEN, null);
        // Put after setUser so it replaces the daemon user's own workspace id, e.g. a user of
        // workspace 3 passed with 7 reports 7; a null workspaceId is stored as null.
        sc.userContext.put(SessionContext.WORKSPACE_ID, workspaceId);

        sc.createdTime = System.currentTimeMillis();
        sc.contextTag = getContextTag(daemonUser.getUserId(), sc.createdTime);
        sc.isSystem = true;
        return sc;
    }

    /**
     * Writes id, workspace and the User itself; callers that need another workspace overwrite
     * WORKSPACE_ID after this call.
     */
    private void setUser(User user) {
        this.userContext.put(USER_ID, user.getUserId());
        this.userContext.put(WORKSPACE_ID, user.getWorkspaceId());
        this.userContext.put(USER, user);
    }

    public void logSessionInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n-------- SessionContextInfo ------\n");
        sb.append("version=").append(VersionInfo.getVersionInfo()).append("\n");
        sb.append("contextTag=").append(contextTag).append("\n");
        sb.append("contextCreatedTime=").append(new DateTime(createdTime)).append("\n");
        sb.append("uriPath=").append(uriPath).append("\n");
        // Boolean.FALSE.equals runs the block only when isEmpty returns exactly FALSE.
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(userContext))) {
            // токен сессии в журнал не выводится
            Map<String, Object> loggedUserContext = new HashMap<>(userContext);
            loggedUserContext.remove(TOKEN);
            sb.append(CommonUtils.join(loggedUserContext.entrySet(), "\n")).append("\n");
        }
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(environmentContext))) {
            sb.append(CommonUtils.join(environmentContext.entrySet(), "\n")).append("\n");
        }
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(executionEvents))) {
            // Events are listed oldest first, each on its own line indented by four spaces.
            sb.append("executionStack:\n    ").append(CommonUtils.join(executionEvents, "\n    ")).append("\n");
        }
        sb.append("----------------------------------");
        log.info(sb.toString());
    }

    public String getToken() {
        // System and daemon contexts store null as the token; CastUtils does the conversion of the
        // stored value.
        return CastUtils.getStringValue(this.userContext.get(TOKEN));
    }

    public boolean isSystem() {
        return isSystem;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void registerUpdateEvent(String recordTag) {
        entityEventStatistics.registerUpdate(recordTag);
    }

    public void registerTransitionEvent(String recordTag, Integer transitionId) {
        entityEventStatistics.registerTransition(recordTag, transitionId);
    }

    public void addDisplayContext(DisplaySearchFields searchFieldValues) {
        // Search fields are kept per display and read back by display id in
        // getDisplaySearchFields.
        displayContext.addDisplayContext(searchFieldValues);
    }

    public DisplaySearchFields getDisplaySearchFields(Integer displayId) {
        return displayContext.getDisplaySearchFields(displayId);
    }
}

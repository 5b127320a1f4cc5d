/*
 * Creates, initialises and removes workspaces. Each workspace is a Workspace record backed by a
 * PostgreSQL login role and a schema named after its short name. createWorkspace normalises the
 * name and inserts the record with deploymentStatus NEW. It then calls initWorkspace to create the
 * role, schema and grants, copies the calendar and news feed from a template workspace, deploys
 * the ITSM module, refreshes caches and activates table entity types. deleteWorkspace runs the
 * reverse steps: it deletes the workspace's rows, drops its session factory, revokes privileges,
 * then drops the schema and role. The remaining helpers copy views between workspace schemas,
 * grant read access to the shared schemas and create workspace_user records; several of them
 * switch the session context held by SessionContextHolder.
 */
package ru.ip.server.workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.SessionFactoryCache;
import ru.ip.server.database.meta.RelationDefinition;
import ru.ip.server.database.meta.RelationType;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.composite.CompositeTableDAOImpl;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.WorkspaceUserSystemLogic;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.CopyUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.ModuleUtils;
import ru.ip.server.utils.NamingUtils;
import ru.ip.server.utils.NewsFeedUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SystemUtils;
import ru.ip.server.utils.TranslitUtils;

public class WorkspaceUtils {

    /**
     * Lower bound for a normalised name: shorter names are replaced by getRandomName, which also
     * builds names of exactly this length.
     */
    private static final Integer WS_MIN_NAME_LNG = 6;
    /**
     * Upper bound: normalizeWorkspaceName cuts longer names to their first 25 characters.
     */
    private static final Integer WS_MAX_NAME_LNG = 25;

    /**
     * Default user_count of a new workspace; createWorkspace multiplies it by the portal user rate
     * to get portal_user_count.
     */
    public static final Integer DEFAULT_USER_COUNT = 5;

    public static final String ITSM_MODULE_NAME = "ITSM";
    /**
     * deleteWorkspace returns without doing anything for this id, as it does for any id below 3.
     */
    private static final Integer ITSM_WORKSPACE_ID = 89;

    public static final String WELCOME_PUBLICATION_TEMPLATE = "TEMPLATE_WELCOME_MESSAGE";

    /**
     * A short name must start with an ASCII letter and continue with letters, digits or
     * underscores: "abc_1" matches, while "1abc" and "ab-c" do not. The short name is concatenated
     * as the schema name into the DDL built in this class.
     */
    private static final Pattern WS_SHORT_NAME_PATTERN = Pattern.compile("[a-zA-Z]+[a-zA-Z0-9_]*");

    /**
     * Key is the template name passed to createWorkspace; value is the short name of the workspace
     * used as the template. ITSM is the only key.
     */
    public static final Map<String, String> TEMPLATE_WS_MAP;

    static {
        Map<String, String> tmpMap = new HashMap<>();
        tmpMap.put(ITSM_MODULE_NAME, "fkv39o1z");
        TEMPLATE_WS_MAP = Collections.unmodifiableMap(tmpMap);
    }

    /**
     * Shared schemas that every workspace role gets USAGE and SELECT on. They follow the
     * workspace's own schema in its search_path and are excluded by short name when
     * grantSchemaReadAccessToWorkspaceUsers collects workspaces.
     */
    public static final List<String> READ_ACCESS_SCHEMAS;

    static {
        READ_ACCESS_SCHEMAS = Collections.unmodifiableList(Arrays.asList("SYSTEM", "template"));
    }

    private static final Log log = Log.getLogger(WorkspaceUtils.class.getName());

    private WorkspaceUtils() {
    }


    /**
     * First tries the PUBLICATION whose short name is the template name plus "_" and the current
     * localization, e.g. TEMPLATE_WELCOME_MESSAGE_en for a localization of en. If that is empty it
     * falls back to the unsuffixed template, which may itself be empty.
     */
    public static EntityDTO getLocalizedWelcomePublicationTemplate() {
        String localizedTemplateName = WELCOME_PUBLICATION_TEMPLATE + "_" + ContextUtils.getLocalization();

        EntityDTO localizedPublicationTemplate = QueryUtils.getRecordByShortName("PUBLICATION", localizedTemplateName);
        if (!CommonUtils.isEmpty(localizedPublicationTemplate)) {
            return localizedPublicationTemplate;
        }

        return QueryUtils.getRecordByShortName("PUBLICATION", WELCOME_PUBLICATION_TEMPLATE);
    }


    /**
     * Inserts one pinned publication into the workspace, cloned from the localized template when
     * one exists.
     */
    public static void addWelcomePublication(Integer workspaceId) {
        EntityDTO tplPublication = getLocalizedWelcomePublicationTemplate();

        EntityDTO publication = new EntityDTO("PUBLICATION");
        if (!CommonUtils.isEmpty(tplPublication)) {
            publication = tplPublication.clone();
        } else {
            // Without a template, a bare PUBLICATION gets a fixed display name and description;
            // every other field stays unset.
            publication.set(FieldNameConstants.DISPLAY_NAME, "Добро пожаловать!");
            publication.set("description", "Добро пожаловать!");
        }
        publication.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        publication.set("isOnTop", true);
        // The offset is 60*60*24*5 = 432000, the number of seconds in five days.
        publication.set("expirationTime", CommonUtils.addTime(CommonUtils.getCurrentTimestamp(), 60L * 60L * 24L * 5L));
        publication.doInsert();
    }


    /**
     * Non-reserved variant, so the finished workspace ends with deploymentStatus IN_USE.
     */
    public static Integer createWorkspace(String shortName, String displayName, Integer ownerId, String templateWorkspaceName) {
        return createWorkspace(shortName, displayName, ownerId, templateWorkspaceName, false);
    }

    /**
     * The steps run in a fixed order. The record is inserted as NEW so that initWorkspace can load
     * it by id, it moves to DEPLOYING once calendar and news feed are copied, and it ends as
     * AVAILABLE if reserved or IN_USE otherwise. The environment flag __is_workspace_deploying is
     * set for the whole run.
     */
    public static Integer createWorkspace(String shortName, String displayName, Integer ownerId, String templateWorkspaceName, boolean isReserved) {
        ContextUtils.setEnvironmentVar("__is_workspace_deploying", true);

        // Normalisation may transliterate, shorten or replace the caller's name, so both checks
        // below see the normalised lower-case value and not the input.
        shortName = normalizeWorkspaceName(shortName);
        if (QueryUtils.isExistShortName("Workspace", shortName)) {
            throw new ValidationException("Рабочее пространство с именем '" + shortName + "' уже существует.");
        }

        // Rejects a name not matching WS_SHORT_NAME_PATTERN before any record or schema is
        // created.
        if (!validateWorkspaceShortName(shortName)) {
            throw new ValidationException("Illegal workspace shortName: " + shortName);
        }

        // The template name is resolved through TEMPLATE_WS_MAP. templateWorkspace is dereferenced
        // below for its calendar and news feed ids, so the lookup must find a cached workspace.
        Workspace templateWorkspace = CacheManager.getInstance().getWorkspace(TEMPLATE_WS_MAP.get(templateWorkspaceName));
        EntityDTO workspace = new EntityDTO("Workspace");
        workspace.set(FieldNameConstants.SHORT_NAME, shortName);
        workspace.set(FieldNameConstants.DISPLAY_NAME, displayName);
        // On this fresh record user_count is empty, so it becomes 5, and portal_user_count is 5
        // times the rate returned for the record.
        workspace.setIfEmpty("user_count", DEFAULT_USER_COUNT);
        workspace.set("portal_user_count", workspace.getAsInteger("user_count") * SAASUtils.getPortalUserRate(workspace));
        workspace.set("tariff_name", LicenseModule.ITSM_SAAS_ADVANCED.getModuleName());
        workspace.set("status", WorkspaceSubscriptionStatus.INACTIVE.toString());
        workspace.set("manager", ownerId);
        workspace.set(FieldNameConstants.IS_ACTIVE, true);
        workspace.set("deploymentStatus", WorkspaceDeploymentStatus.NEW);
        // The key read by getKeyValue right after comes from this insert; everything below depends
        // on it.
        DatabaseUtils.directInsert(workspace);

        // initWorkspace reloads the record through the DAO and returns silently for a missing or
        // inactive one. IS_ACTIVE was set true above so that the role and schema get created.
        initWorkspace(workspace.getKeyValue());

        Integer workspaceId = workspace.getKeyValue();
        // Uses Constants.DEFAULT_CALENDAR_ID when the template has no calendar; the copy is owned
        // by the new workspace.
        Integer wsCalendarId = CopyUtils.copyCalendarDefinition(CommonUtils.nullSub(templateWorkspace.getCalendarId(), Constants.DEFAULT_CALENDAR_ID), workspaceId);
        workspace.set("calendar", wsCalendarId);

        Integer wsNewsFeedId = NewsFeedUtils.copyNewsFeedDefinition(templateWorkspace.getNewsFeedId(), workspaceId);
        workspace.set("newsFeedId", wsNewsFeedId);
        workspace.set("deploymentStatus", WorkspaceDeploymentStatus.DEPLOYING);
        // Persists the copied calendar and news feed ids together with the DEPLOYING status before
        // the module is deployed.
        DatabaseUtils.directUpdate(workspace);

        ModuleUtils.deployModule(ITSM_MODULE_NAME, workspace.getWorkspaceId());
        // The owner's USER record is moved into the new workspace, so deleteWorkspaceData later
        // deletes it with the workspace's other users.
        EntityDTO owner = QueryUtils.getRecordById(EntityNameConstants.USER, ownerId);
        owner.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        owner.doUpdate();

        workspace.set("deploymentStatus", isReserved ? WorkspaceDeploymentStatus.AVAILABLE : WorkspaceDeploymentStatus.IN_USE);
        workspace.doUpdate();

        NewsFeedUtils.activateDisabledNewsFeedSettings(workspaceId);
        // updateWorkspaceCache finishes in the SYSTEM workspace's system context, whatever context
        // was active before.
        updateWorkspaceCache(workspaceId);
        // A class library compile failure is only logged; creation continues and still returns the
        // id.
        try {
            ClassLibraryUtils.compileClassLibrary(workspaceId);
        } catch (Exception e) {
            log.warn("Failed compileClassLibrary for workspaceId=" + workspaceId + ": " + ExceptionUtils.getCauseMessage(e));
        }

        // Reconfiguration of the workspace session factory is paused while entity types are
        // activated; the finally block turns it back on even if activation throws.
        HibernateUtil.getWorkspaceSessionFactory(workspaceId).disableReconfiguration();
        try {
            // Only TABLE-sourced entity types of this workspace are activated here.
            EntityTypeUtils.activateEntityTypesByQuery("workspaceId=" + workspaceId + " and dsType='" + SourceType.TABLE.getName() + "'");
        } finally {
            HibernateUtil.getWorkspaceSessionFactory(workspaceId).enableReconfiguration();
        }
        // Reached only when every step above returned normally.
        ContextUtils.setEnvironmentVar("__is_workspace_deploying", false);
        return workspaceId;
    }

    /**
     * For example, ids 2 and 89 return at once, while 3 proceeds if a record exists. After the
     * guards, rows, the cached session factory, privileges, the schema, the role, the cache entry
     * and finally the Workspace record are removed in that order. Any exception is logged with the
     * collected commands and not rethrown, and the system session is always closed.
     */
    public static void deleteWorkspace(Integer workspaceId) {
        if (workspaceId < 3 || ITSM_WORKSPACE_ID.equals(workspaceId)) {
            return;
        }

        Workspace workspace = (Workspace) DBFactory.getInstance().getWorkspaceDAO().getRecordByID(Workspace.class, workspaceId);
        if (workspace == null) {
            return;
        }

        List<String> commandList = new ArrayList<>();
        Session dbSession = HibernateUtil.getSystemSession();

        try {
            // Existence is read before anything is deleted. REVOKE, DROP OWNED and DROP ROLE are
            // only issued for an existing role, and the REVOKE on the workspace schema only when
            // that schema also exists.
            boolean isRoleExists = DatabaseInfo.checkRoleExists(dbSession, workspace.getDBUserName());
            boolean isSchemaExists = DatabaseInfo.checkSchemaExists(dbSession, workspace.getShortName());

            // An exception from any row deletion skips the rest of the try block, so the schema,
            // role and Workspace record are left in place.
            deleteWorkspaceData(workspaceId);

            // The workspace's session factory is dropped from the cache before its schema and role
            // go away.
            SessionFactoryCache.getInstance().remove(workspaceId);
            SessionFactoryCache.getInstance().cleanUp();

            if (isRoleExists) {
                if (isSchemaExists) {
                    commandList.add("REVOKE ALL ON ALL TABLES IN SCHEMA " + workspace.getShortName() + " FROM " + workspace.getDBUserName() + ";");
                }
                commandList.add("REVOKE ALL ON ALL TABLES IN SCHEMA SYSTEM FROM " + workspace.getDBUserName() + ";");
                commandList.add("REVOKE ALL ON ALL TABLES IN SCHEMA TEMPLATE FROM " + workspace.getDBUserName() + ";");
                commandList.add("REVOKE USAGE ON SCHEMA SYSTEM FROM " + workspace.getDBUserName() + ";");
            }

            // CASCADE removes every object inside the schema; IF EXISTS keeps the statement valid
            // when the schema is absent.
            commandList.add("DROP SCHEMA IF EXISTS " + workspace.getShortName() + " CASCADE;");
            if (isRoleExists) {
                // In PostgreSQL, DROP OWNED removes the role's remaining objects and privileges in
                // this database, which DROP ROLE needs in order to succeed.
                commandList.add("DROP OWNED BY " + workspace.getDBUserName() + " CASCADE;");
                commandList.add("DROP ROLE IF EXISTS " + workspace.getDBUserName() + ";");
            }

            // All collected statements run in one executeCommand call on the system session opened
            // above.
            DDLEngine.executeCommand(dbSession, commandList.toArray(new String[commandList.size()]));
            // The workspace's cache entry is kept under the SYSTEM workspace's Workspace entity
            // type and is removed before the record itself is deleted.
            CacheUpdater.removeCache(CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "Workspace"), workspace.getWorkspaceId());
            DBFactory.getInstance().getWorkspaceDAO().doDelete(workspace);

            SecurityUtils.validateSessions();
        } catch (Exception e) {
            log.error("Failed to drop Schema for Workspace: " + workspace + ":\n" + StringUtils.join(commandList, "\n") + "\nException: " + ExceptionUtils.getCauseMessage(e), e);
            ExceptionUtils.getCauseMessage(e);
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Each call deletes the rows of one entity matching "workspaceId=<id>", e.g. "workspaceId=42".
     * An exception from any call propagates to deleteWorkspace, which stops the remaining
     * deletions.
     */
    private static void deleteWorkspaceData(Integer workspaceId) {
        CompositeTableDAOImpl dao = DBFactory.getInstance().getCompositeTableDAO();
        String workspaceIdQuery = "workspaceId=" + workspaceId;
        dao.deleteRecordsByQuery("history", workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.COMMENT_NAME, workspaceIdQuery);
        dao.deleteRecordsByQuery("PUBLICATION", workspaceIdQuery);
        dao.deleteRecordsByQuery("PUBLICATIONREADLOG", workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.CLASSLIBRARY, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.NEWSFEED, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.NEWSFEEDSETTINGS, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYTRANSITIONLOG, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYTRANSITIONVOTE, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.WORKFLOW, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.WORKFLOWSTEP, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.WORKFLOWTRANSITION, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.WORKFLOWTRANSITIONACCESS, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.WORKFLOWTRANSITIONRULE, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.CALENDAREVENTMAPPING, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.CALENDAREVENT, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.CALENDARDAY, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.CALENDAR, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ACCESSGROUPUSER, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ACCESSGROUP, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYACCESSMAP, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ALERT, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ALERTLOG, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYATTACHMENT, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ATTACHMENT, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYCONSTRAINTENTRY, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYCONSTRAINT, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYNOTIFICATION, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.NOTIFICATIONRECIPIENT, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYNOTIFICATION, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYACCESSMAP, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.DEAMONJOB, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.DEAMONINFO, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYBUTTON, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.BUTTONRULE, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.BUTTON, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYRULE, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.RULE, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.FIELDFORMAT, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.REPORTFIELD, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.REPORTTYPE, workspaceIdQuery);
        dao.deleteRecordsByQuery("IntegrationEntityMapping", workspaceIdQuery);
        dao.deleteRecordsByQuery("IntegrationFieldMapping", workspaceIdQuery);
        dao.deleteRecordsByQuery("DisplaySearchField", workspaceIdQuery);
        dao.deleteRecordsByQuery("DisplayUserSettings", workspaceIdQuery);
        dao.deleteRecordsByQuery("DisplayUserSubscription", workspaceIdQuery);
        dao.deleteRecordsByQuery("DisplayListAggregation", workspaceIdQuery);
        dao.deleteRecordsByQuery("sys_displaylistgrouping", workspaceIdQuery);
        dao.deleteRecordsByQuery("DisplayRelation", workspaceIdQuery);
        dao.deleteRecordsByQuery("DisplayRelationEntry", workspaceIdQuery);
        dao.deleteRecordsByQuery("DashboardDisplayRelation", workspaceIdQuery);
        dao.deleteRecordsByQuery("DashboardDisplayRelationEntry", workspaceIdQuery);
        dao.deleteRecordsByQuery("displayaccessmap", workspaceIdQuery);
        dao.deleteRecordsByQuery("Display", workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYFIELD, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ENTITYTYPE, workspaceIdQuery);
        dao.deleteRecordsByQuery("sys_workspace_request", workspaceIdQuery);
        dao.deleteRecordsByQuery("sys_workspace_integration", workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.ROLE, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.MENU, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.USER, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.USERSESSION, workspaceIdQuery);
        dao.deleteRecordsByQuery(EntityNameConstants.SYS_EMAILOUT, workspaceIdQuery);
        // Runs once, after all workspace rows are gone.
        SystemUtils.deleteObsoleteSettings();
    }

    /**
     * Works on the workspace of the current session. It inserts a workspace_user record, filled by
     * copyUserToWorkspaceUser, for each USER of that workspace whose id is not yet in the
     * workspace_user table. If the entity type is missing it only logs a warning.
     */
    public static void createWorkspaceUsersInCurrentWorkspace() {
        Integer workspaceId = SessionContextHolder.getWorkspaceId();
        Optional<EntityDescription> optionalED = EntityDescriptionCache.getInstance().findEntityDescription(workspaceId, "workspace_user");
        if (optionalED.isPresent()) {
            List<Integer> createdUsers = QueryUtils.select("userId").from(optionalED.get().getTableName()).where("userId is not null").getIntegerList();

            SimpleQuery query = QueryUtils.select().from("USER").where(FieldNameConstants.WORKSPACE_ID + "= :ws").bind("ws", workspaceId);
            // The NOT IN filter is added only when some user ids already exist; with none, every
            // user of the workspace is copied.
            if (!createdUsers.isEmpty()) {
                query.andWhere("userId not in (:cu)").bind("cu", createdUsers);
            }

            query.getRecordList().forEach(user -> {
                EntityDTO workspaceUser = new EntityDTO(optionalED.get());
                WorkspaceUserSystemLogic.copyUserToWorkspaceUser(user, workspaceUser);
                workspaceUser.doInsert();
            });
        } else {
            log.warn(String.format("Не найдена таблица пространства '%s', пользователи не синхронизированы.", workspaceId));
        }
    }

    /**
     * Gives the workspace manager a workspace_user record if none has userid equal to the
     * manager's id; otherwise nothing changes. The record is written with directInsert.
     */
    public static void createWorkspaceUserForOwner(Integer workspaceId) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        Integer ownerId = workspace.getManagerId();
        Integer workspaceUserEntityTypeId = CacheManager.getInstance().getEntityTypeId(workspaceId, "workspace_user");
        EntityDTO workspaceUser = QueryUtils.getRecord(workspaceUserEntityTypeId, "userid=" + ownerId);
        if (CommonUtils.isEmpty(workspaceUser)) {
            EntityDTO user = QueryUtils.getRecordById(EntityNameConstants.USER, ownerId);
            // Switches to the system context of the target workspace before the record takes its
            // workspace from the context, and does not restore the previous context afterwards.
            SessionContextHolder.setSystemContext(workspaceId);
            workspaceUser = new EntityDTO(workspaceUserEntityTypeId);
            WorkspaceUserSystemLogic.copyUserToWorkspaceUser(user, workspaceUser);
            DatabaseUtils.directInsert(workspaceUser);
        }
    }

    /**
     * Drops each PostgreSQL role listed in pg_user whose name is not in the fixed list and is not
     * the DB user name of some Workspace record.
     */
    @SuppressWarnings("unchecked")
    public static void deleteUnusedUsers() {
        // The "1=1" query returns every Workspace record, so every workspace role counts as used.
        List<Workspace> wsList = (List) DBFactory.getInstance().getWorkspaceDAO().getRecordsByQuery("Workspace", "1=1");
        List<String> usedUsers = new ArrayList<>();
        usedUsers.add("postgres");
        usedUsers.add("public");
        usedUsers.add("public_user");
        usedUsers.add("pganalyze");
        usedUsers.add("ipsite_user");

        for (Workspace ws : wsList) {
            usedUsers.add(ws.getDBUserName());
        }

        log.info("usedUsers: " + usedUsers);

        List<String> dbUsers = QueryUtils.selectSql("SELECT usename FROM pg_catalog.pg_user").getStringList();
        for (String dbUser : dbUsers) {
            if (!usedUsers.contains(dbUser)) {
                //Удалить
                log.info("DELETE USER: " + dbUser);
                // Each role is dropped by its own command run in the SYSTEM workspace.
                DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, "DROP ROLE " + dbUser);
            } else {
                log.info("KEEP USER: " + dbUser);
            }
        }

    }

    /**
     * For schema "abcdef" and user U this returns six commands: U's search_path set to "abcdef,
     * SYSTEM, template", GRANT ALL on abcdef's tables, and USAGE plus SELECT for each of the two
     * shared schemas.
     */
    public static List<String> getGrantAccessCommands(String schemaName, String dbUserName) {
        List<String> commandList = new ArrayList<>();

        List<String> searchPaths = new ArrayList<>();
        searchPaths.add(schemaName);
        searchPaths.addAll(READ_ACCESS_SCHEMAS);

        commandList.add("ALTER ROLE " + dbUserName + " SET search_path = " + CommonUtils.join(searchPaths, ", "));
        commandList.add("GRANT ALL PRIVILEGES ON ALL TABLES IN SCHEMA " + schemaName + " to " + dbUserName);
        commandList.addAll(getGrantSchemaReadAccessCommands(dbUserName));
        return commandList;
    }

    /**
     * Two commands for each schema in READ_ACCESS_SCHEMAS, four in total. In PostgreSQL, ON ALL
     * TABLES covers only tables that exist when the grant runs.
     */
    public static List<String> getGrantSchemaReadAccessCommands(String dbUserName) {
        List<String> commandList = new ArrayList<>();
        for (String readAccessSchema : READ_ACCESS_SCHEMAS) {
            commandList.add("GRANT USAGE ON SCHEMA " + readAccessSchema + "  TO " + dbUserName);
            commandList.add("GRANT SELECT ON ALL TABLES IN SCHEMA " + readAccessSchema + " TO " + dbUserName);
        }

        return commandList;
    }

    /**
     * Callable only from the SYSTEM workspace context; any other context gets an AccessException.
     * It re-issues the shared-schema read grants for each workspace whose short name is not SYSTEM
     * or template, as one batch run in the SYSTEM workspace.
     */
    public static void grantSchemaReadAccessToWorkspaceUsers() {
        if (!CommonUtils.isSame(ContextUtils.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID)) {
            throw new AccessException("You can't change db schema's access settings");
        }

        List<String> workspaceNames = QueryUtils.select()
                .from("Workspace")
                .where("shortName not in (:_exclude_names)")
                .bind("_exclude_names", CastUtils.toTypedBingingArray(READ_ACCESS_SCHEMAS, SystemDataType.STRING))
                .getStringList("shortName");

        List<String> grantCommands = new ArrayList<>();
        for (String workspaceName : workspaceNames) {
            // The DB user name is derived from the short name, so no Workspace record is loaded
            // per name.
            grantCommands.addAll(getGrantSchemaReadAccessCommands(Workspace.getDBUserName(workspaceName)));
        }

        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, grantCommands);
    }


    /**
     * One letter followed by five letters or digits gives a six-character name. The leading letter
     * satisfies WS_SHORT_NAME_PATTERN and is not removed by stripping leading digits.
     */
    private static String getRandomName() {
        return  CommonUtils.randString("qwertyuiopasdfghjklzxcvbnm", 1) +
                CommonUtils.randString("qwertyuiopasdfghjklzxcvbnm1234567890", WS_MIN_NAME_LNG - 1);
    }

    /**
     * Loads the record by id; a missing record reaches the overload as null, which returns without
     * action.
     */
    public static void initWorkspace(Integer workspaceId) {
        Workspace workspace = (Workspace) DBFactory.getInstance().getWorkspaceDAO().getRecordByID(Workspace.class, workspaceId);
        initWorkspace(workspace);
    }

    /**
     * Inactive or null workspaces are skipped. Otherwise the method creates the login role if
     * pg_user lacks it, then the schema owned by that role, then the grants from
     * getGrantAccessCommands. Failures are logged and not rethrown, and the system session is
     * always closed.
     */
    public static void initWorkspace(Workspace workspace) {
        if (workspace == null) {
            return;
        }

        if (!workspace.isActive()) {
            log.info("initWorkspace: Workspace is inactive. Initialization denied.");
            return;
        }

        List<String> commandList = new ArrayList<>();
        Session dbSession = HibernateUtil.getSystemSession();
        try {
            // The PostgreSQL DO block checks pg_user on the server because CREATE ROLE has no IF
            // NOT EXISTS form; re-running for an existing role skips the creation.
            String createRoleSb = "DO\n" +
                    "$body$\n" +
                    "BEGIN\n" +
                    "IF NOT EXISTS (SELECT * FROM pg_catalog.pg_user WHERE usename = '" + workspace.getDBUserName() + "') THEN \n" +
                    "CREATE ROLE " + workspace.getDBUserName() + " LOGIN PASSWORD '" + workspace.getDBUserPass() + "';\n" +
                    "END IF;\n" +
                    "END\n" +
                    "$body$;";
            commandList.add(createRoleSb);

            // AUTHORIZATION makes the workspace role the schema owner, so the role-creating block
            // must come first in the list.
            commandList.add("CREATE SCHEMA IF NOT EXISTS " + workspace.getShortName() + " AUTHORIZATION " + workspace.getDBUserName());
            commandList.addAll(getGrantAccessCommands(workspace.getShortName(), workspace.getDBUserName()));

            DDLEngine.executeCommand(dbSession, commandList.toArray(new String[commandList.size()]));
        } catch (Exception e) {
            // the role password is masked before the commands are logged
            log.error("Failed to create Schema for Workspace: " + workspace + ":\n"
                    + StringUtils.replace(StringUtils.join(commandList, "\n"), workspace.getDBUserPass(), "******"));
            ExceptionUtils.getCauseMessage(e);
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Transliterates, strips non-alphanumerics and leading digits, replaces names shorter than 6
     * with a random one, cuts to 25, then retries random names until unused; the result is
     * lower-cased.
     */
    public static String normalizeWorkspaceName(String wsNameCandidate) {
        // Example: a transliterated "12Sales-Desk!" becomes "12SalesDesk" and then "SalesDesk"
        // after the leading digits are stripped. At nine characters it is kept and returned as
        // "salesdesk" if unused.
        String wsName = NamingUtils.removeUnsupportedChars(TranslitUtils.toTranslit(wsNameCandidate), "[^a-zA-Z0-9]");
        wsName = StringUtils.stripStart(wsName, "0123456789");
        // A result such as "Desk" (4 characters) or an empty string falls below 6 and is replaced
        // by a random name.
        if (CommonUtils.isEmpty(wsName) || CommonUtils.size(wsName) < WS_MIN_NAME_LNG) {
            log.info("ws name " + wsName + " is too small, create RandomName");
            wsName = getRandomName();
        }

        // A 30-character result keeps only its first 25 characters.
        if (wsName.length() > WS_MAX_NAME_LNG) {
            wsName = wsName.substring(0, WS_MAX_NAME_LNG);
        }

        // The name is checked before lower-casing; each clash draws a new random name until no
        // Workspace has that short name.
        while (QueryUtils.isExist("Workspace", "shortName='" + wsName + "'")) {
            log.info("ws name " + wsName + " already exists, create RandomName");
            wsName = getRandomName();
        }

        return CommonUtils.toLowerCase(wsName);
    }


    /**
     * Enables, one by one, each ENTITYCONSTRAINT of the workspace stored with isActive=0.
     */
    public static void enableEntityConstraints(Integer workspaceId) {
        List<EntityDTO> entityConstraints = QueryUtils.select()
                .from("ENTITYCONSTRAINT")
                .where("workspaceId=:_ws_id and isActive=0")
                .bind("_ws_id", workspaceId)
                .getRecordList();

        entityConstraints.forEach(EntityConstraintUtils::enableEntityConstraint);
    }


    /**
     * Reads the source schema's materialized view definitions and recreates them in the
     * destination schema with one executeCommand call. Nothing happens when the source has none.
     */
    public static void copyMatViews(Integer srcWorkspaceId, Integer dstWorkspaceId) {
        Workspace srcWorkspace = CacheManager.getInstance().getWorkspace(srcWorkspaceId);
        Workspace dstWorkspace = CacheManager.getInstance().getWorkspace(dstWorkspaceId);

        Map<String, String> definitions = DatabaseInfo.getWorkspaceMaterializedViewDefinitions(srcWorkspace.getShortName());
        if (MapUtils.isEmpty(definitions)) {
            return;
        }

        List<String> commands = new ArrayList<>();

        definitions.forEach((sqlName, sqlDef) -> {
            // Replace schema name in relation and column definitions
            String dstDef = sqlDef.replace(srcWorkspace.getShortName() + ".", dstWorkspace.getShortName() + ".");
            RelationDefinition relationDefinition = new RelationDefinition(dstWorkspace.getShortName(), sqlName, RelationType.MATERIALIZED_VIEW, dstDef);
            commands.add(DDLEngine.generateCreateRelationCommand(relationDefinition));
        });

        DDLEngine.executeCommand(dstWorkspaceId, commands);
    }

    /**
     * Builds views in three passes: simplified views for active TABLE entity types, then full
     * views for the same types, then full views for active QUERY entity types. All simplified
     * views therefore exist before any full view is created.
     */
    public static void createEntityViews(Integer workspaceId) {
        String workspaceEntityTypeQuery = "isActive=1 and dsType=:_ds_type and workspaceId=:_ws_id";

        List<Integer> physicalEntityTypeIds = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .where(workspaceEntityTypeQuery)
                .bind("_ws_id", workspaceId)
                .bind("_ds_type", CommonUtils.toSystemCase(SourceType.TABLE.getName()))
                .getIds();

        log.info("Start creating 'Simplified mode' physical based entity type views");
        for (Integer entityTypeId : physicalEntityTypeIds) {
            DDLEngine.createOrReplaceView(entityTypeId, true);
        }

        log.info("Start creating 'Full mode' physical based entity type views");
        for (Integer entityTypeId : physicalEntityTypeIds) {
            DDLEngine.createOrReplaceView(entityTypeId);
        }

        List<Integer> queryEntityTypeIds = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .where(workspaceEntityTypeQuery)
                .bind("_ws_id", workspaceId)
                .bind("_ds_type", CommonUtils.toSystemCase(SourceType.QUERY.getName()))
                .getIds();

        log.info("Start creating 'Full mode' query based entity type views");
        for (Integer entityTypeId : queryEntityTypeIds) {
            DDLEngine.createOrReplaceView(entityTypeId);
        }
    }

    /**
     * Copies the source schema's plain views into the destination, leaving out the views that
     * belong to active TABLE entity types; createEntityViews builds those per entity type.
     */
    public static void copyCustomViews(Integer srcWorkspaceId, Integer dstWorkspaceId) {
        Workspace srcWorkspace = CacheManager.getInstance().getWorkspace(srcWorkspaceId);
        Workspace dstWorkspace = CacheManager.getInstance().getWorkspace(dstWorkspaceId);

        List<String> tableNames = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .where("isActive=1 and dsType=:_ds_type and workspaceId=:_ws_id")
                .bind("_ws_id", srcWorkspaceId)
                .bind("_ds_type", CommonUtils.toSystemCase(SourceType.TABLE.getName()))
                .getStringList("tableName");

        List<String> entityViews = tableNames.stream().map(EntityDescription::getViewName).collect(Collectors.toList());

        Map<String, String> schemaViews = DatabaseInfo.getWorkspaceViewDefinitions(srcWorkspace.getShortName());

        // Skip the views of physical entity types
        entityViews.forEach(schemaViews::remove);

        List<String> commands = new ArrayList<>();

        schemaViews.forEach((sqlName, sqlDef) -> {
            // Replace schema name in relation and column definitions
            String dstDef = sqlDef.replace(srcWorkspace.getShortName() + ".", dstWorkspace.getShortName() + ".");
            RelationDefinition relationDefinition = new RelationDefinition(dstWorkspace.getShortName(), sqlName, RelationType.VIEW, dstDef);
            commands.add(DDLEngine.generateCreateRelationCommand(relationDefinition));
        });

        // Each view is created in its own try, so one failure is logged with its command and the
        // remaining views are still attempted.
        for (String command : commands) {
            try {
                DDLEngine.executeCommand(dstWorkspaceId, command);
            } catch (Exception e) {
                log.error("Failed create view:\n" + command);
            }
        }
    }

    /**
     * Clears the session context and switches to the target workspace's system context. It reloads
     * the caches of that workspace's field formats and of its active entity types, entity fields
     * and class libraries, then leaves the SYSTEM workspace's system context in place rather than
     * the caller's.
     */
    public static void updateWorkspaceCache(Integer workspaceId) {
        SessionContextHolder.cleanup();
        SessionContextHolder.setSystemContext(workspaceId);
        CacheUpdater.updateCacheByQuery(EntityNameConstants.FIELDFORMAT, "workspaceId=" + workspaceId);
        CacheUpdater.updateCacheByQuery(EntityNameConstants.ENTITYTYPE, "isActive=1 and workspaceId=" + workspaceId);
        CacheUpdater.updateCacheByQuery(EntityNameConstants.ENTITYFIELD, "isActive=1 and workspaceId=" + workspaceId);
        CacheUpdater.updateCacheByQuery(EntityNameConstants.CLASSLIBRARY, "isActive=1 and workspaceId=" + workspaceId);
        SessionContextHolder.cleanup();
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
    }

    /**
     * The whole string must match, so "abc def" fails even though "abc" alone would match.
     */
    public static boolean validateWorkspaceShortName(String shortName) {
        return WS_SHORT_NAME_PATTERN.matcher(shortName).matches();
    }
}

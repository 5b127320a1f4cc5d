/*
 * Gives the server one entry point to its many per-kind caches. Each lookup forwards to the
 * getInstance() singleton of one cache class and returns that cache's result; this class keeps no
 * state of its own. Many lookups come in an id-or-name form: they ask CastUtils whether the
 * argument has numeric content, then query by the Integer value, or otherwise by its string form.
 * Some lookups chain two caches, first turning a name or a workspace-and-table pair into a numeric
 * id through EntityIdCache or EntityTypeIdCache, then using that id as the key. Methods tied to
 * the current user or workspace read them from ContextUtils, so the calling context must be set
 * first.
 */
package ru.ip.server.cache;

import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.DisplayAccess;
import ru.ip.server.access.DisplayAccessEntry;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.access.EntityAccessEntry;
import ru.ip.server.access.EntityButtons;
import ru.ip.server.access.EntityFieldAccess;
import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.cache.wizard.WizardStepCache;
import ru.ip.server.cache.wizard.WizardTransitionCache;
import ru.ip.server.cache.wizard.WizardTransitionRuleCache;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarEventMapping;
import ru.ip.server.calendar.TimeZone;
import ru.ip.server.database.table.EntityConstraintDescription;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.logic.alert.Alert;
import ru.ip.server.logic.audit.HistorySettings;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.logic.menu.MenuItem;
import ru.ip.server.logic.notification.EntityNotification;
import ru.ip.server.logic.notification.Notification;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.logic.wizard.WizardStep;
import ru.ip.server.logic.wizard.WizardTransition;
import ru.ip.server.logic.wizard.WizardTransitionRule;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.measureunit.MeasureUnit;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.report.news.NewsFeedDescription;
import ru.ip.server.security.Role;
import ru.ip.server.security.User;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class CacheManager {

    /**
     * Created eagerly when the class loads. The class declares no constructor, so further
     * instances can be made, but every method reads the same cache singletons, so any instance
     * behaves the same way.
     */
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Find rule
     *
     * @param id cache key
     * @return rule
     */
    public Rule getRule(Integer id) {
        return RuleCache.getInstance().get(id);
    }

    /**
     * When CastUtils.isNumberContent accepts the value, for example the string "12", it is
     * converted to Integer 12 and looked up by id. Otherwise its string value, such as
     * "checkTotals", is used as the name key of the same cache.
     */
    public Rule getRuleByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return RuleCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return RuleCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    /**
     * Find button
     *
     * @param id cache key
     * @return button
     */
    public Button getButton(Integer id) {
        return ButtonCache.getInstance().get(id);
    }

    /**
     * Unlike the other id-or-name lookups, a name is not passed to ButtonCache directly. It is
     * first turned into a button id through EntityIdCache under the "button" entity key, and that
     * id is then read from ButtonCache. A null argument that is not numeric content reaches
     * toString() and throws NullPointerException.
     */
    public Button getButtonByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return ButtonCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        Integer buttonId = EntityIdCache.getInstance().get("button", idOrName.toString());
        return ButtonCache.getInstance().get(buttonId);
    }

    /**
     * Find field format
     *
     * @param id cache key
     * @return field format
     */
    public FieldFormat getFieldFormat(Integer id) {
        return FieldFormatCache.getInstance().get(id);
    }

    /**
     * Find field format
     *
     * @param shortName cache key
     * @return field format
     */
    public FieldFormat getFieldFormat(String shortName) {
        return FieldFormatCache.getInstance().get(shortName);
    }

    /**
     * Find entity description
     *
     * @param entityTypeId cache key
     * @return entity description
     */
    public EntityDescription getEntityDescription(Integer entityTypeId) {
        return EntityDescriptionCache.getInstance().get(entityTypeId);
    }

    /**
     * Find entity description by table name
     *
     * @param tableName cache key
     * @return entity description
     */
    public EntityDescription getEntityDescription(String tableName) {
        // Rejects null, and anything else CommonUtils.isEmpty treats as empty, with
        // IllegalArgumentException before the cache is touched.
        if (CommonUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName can't be null");
        }
        return EntityDescriptionCache.getInstance().get(tableName);
    }

    /**
     * Two-step lookup: the workspace and table name are resolved to an entity type id through
     * getEntityTypeId, and that id keys EntityDescriptionCache. The same table name can therefore
     * yield different descriptions in different workspaces.
     */
    public EntityDescription getEntityDescription(Integer workspaceId, String tableName) {
        Integer entityTypeId = getEntityTypeId(workspaceId, tableName);
        return EntityDescriptionCache.getInstance().get(entityTypeId);
    }

    /**
     * A non-numeric value goes through getEntityDescription(String), so an empty name throws
     * IllegalArgumentException here as well.
     */
    public EntityDescription getEntityDescriptionByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return getEntityDescription(CastUtils.getIntegerValue(idOrName));
        }
        return getEntityDescription(CastUtils.getStringValue(idOrName));
    }

    /**
     * Find display description
     *
     * @param id cache key
     * @return display description
     */
    public DisplayDescription getDisplayDescription(Integer id) {
        return DisplayDescriptionCache.getInstance().get(id);
    }

    /**
     * Find display description by name
     *
     * @param name cache key
     * @return display description
     */
    public DisplayDescription getDisplayDescription(String name) {
        return DisplayDescriptionCache.getInstance().get(name);
    }

    /**
     * Same id-or-name split as the rules, over DisplayDescriptionCache's Integer and String keys.
     */
    public DisplayDescription getDisplayDescriptionByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return DisplayDescriptionCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return DisplayDescriptionCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    /**
     * Find display description by workspace/viewName cache key
     *
     * @param workspaceId workspace id
     * @param viewName    viewName
     * @return display description
     */
    public DisplayDescription getDisplayDescription(Integer workspaceId, String viewName) {
        // The key is the pair, so the same view name can map to different displays in different
        // workspaces.
        return DisplayDescriptionCache.getInstance().get(workspaceId, viewName);
    }

    /**
     * Find Default display description id for entityTypeId/viewType cache key
     *
     * @param entityTypeId entityTypeId
     * @param viewType     viewType
     * @return default display description id
     */
    public Integer getDefaultDisplayDescriptionId(Integer entityTypeId, ViewType viewType) {
        return DefaultDisplayDescriptionIdCache.getInstance().get(entityTypeId, viewType);
    }

    /**
     * Find user menu
     *
     * @param userId cache key
     * @return menu
     */
    public Menu getUserMenu(Integer userId) {
        return UserMenuCache.getInstance().get(userId);
    }

    /**
     * Find menu item
     *
     * @param menuId cache key
     * @return menu item
     */
    public MenuItem getMenuItem(Integer menuId) {
        return MenuItemCache.getInstance().get(menuId);
    }

    /**
     * Find entity type id
     *
     * @param workspaceId entity workspace id
     * @param tableName   entity table name
     * @return entity type id
     */
    public Integer getEntityTypeId(Integer workspaceId, String tableName) {
        return EntityTypeIdCache.getInstance().get(workspaceId, tableName);
    }

    /**
     * Find history settings
     *
     * @param id cache key
     * @return history settings
     */
    public HistorySettings getHistorySettings(Integer id) {
        return HistorySettingsCache.getInstance().get(id);
    }

    /**
     * Find entity field by id.
     *
     * @param entityFieldId cache key
     * @return entityDTO
     */
    public EntityDTO getEntityField(Integer entityFieldId) {
        return EntityFieldCache.getInstance().get(entityFieldId);
    }

    /**
     * Numeric content selects the field-id key; anything else is looked up by its string value in
     * the same EntityFieldCache.
     */
    public EntityDTO getEntityFieldByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return EntityFieldCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return EntityFieldCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    /**
     * Find entity access entries by entityTypeId.
     *
     * @param entityTypeId cache key
     * @return entity access entries
     */
    public List<EntityAccessEntry> getEntityAccessEntryList(Integer entityTypeId) {
        return EntityAccessEntriesCache.getInstance().get(entityTypeId);
    }

    /**
     * Access is always computed for the user in the current context, not for a user passed in.
     */
    public EntityAccess getEntityAccess(Integer entityTypeId) {
        return getCurrentUserEntityAccess(entityTypeId);
    }

    public EntityAccess getEntityAccess(String tableName) {
        // The table name is resolved within the workspace taken from ContextUtils, so the same
        // table name can give a different entity type, and different access, in another workspace.
        Integer entityTypeId = getEntityTypeId(ContextUtils.getWorkspaceId(), tableName);
        return getCurrentUserEntityAccess(entityTypeId);
    }

    /**
     * Keyed by the pair of entity type id and current user id, so each user gets a separate cached
     * entry for the same entity type.
     */
    private EntityAccess getCurrentUserEntityAccess(Integer entityTypeId) {
        return EntityAccessCache.getInstance().get(entityTypeId, ContextUtils.getCurrentUserId());
    }

    /**
     * Field access is keyed by field id together with workflow step id, so one field can carry
     * different access at different workflow steps.
     */
    public EntityFieldAccess getEntityFieldAccess(Integer entityFieldId, Integer workflowStepId) {
        return EntityFieldAccessCache.getInstance().get(entityFieldId, workflowStepId);
    }

    /**
     * Find all entity buttons access.
     *
     * @param entityTypeId cache key
     * @param displayType  cache key
     * @return entity buttons
     */
    public EntityButtons getEntityButton(Integer entityTypeId, DisplayType displayType) {
        return EntityButtonCache.getInstance().get(entityTypeId, displayType);
    }

    /**
     * Find entity display access
     *
     * @param displayId cache key
     * @param userId cache key
     * @return entity display access
     */
    public DisplayAccess getDisplayAccess(Integer displayId, Integer userId) {
        return DisplayAccessCache.getInstance().get(displayId, userId);
    }

    /**
     * Find entity access entries by display id.
     *
     * @param displayId cache key
     * @return display access entries
     */
    public List<DisplayAccessEntry> getDisplayAccessEntries(Integer displayId) {
        return DisplayAccessEntriesCache.getInstance().get(displayId);
    }

    /**
     * Writes the description into EntityDescriptionCache under entityTypeId, the same key that
     * getEntityDescription(Integer) reads.
     */
    public void addEntityDescription(Integer entityTypeId, EntityDescription entityDescription) {
        EntityDescriptionCache.getInstance().put(entityTypeId, entityDescription);
    }

    public Workflow getWorkflow(Integer workflowId) {
        return WorkflowCache.getInstance().get(workflowId);
    }

    public Workflow getWorkflow(String workflowName) {
        return WorkflowCache.getInstance().get(workflowName);
    }

    /**
     * Delegates to the two getWorkflow overloads, picking the Integer overload when CastUtils
     * reports numeric content.
     */
    public Workflow getWorkflowByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return getWorkflow(CastUtils.getIntegerValue(idOrName));
        }
        return getWorkflow(CastUtils.getStringValue(idOrName));
    }

    /**
     * A name is resolved to an id through EntityIdCache under the EntityNameConstants.ACCESSGROUP
     * key, and AccessGroupCache is then read by that id only.
     */
    public AccessGroup getAccessGroup(Object accessGroupIdOrName){
        if(CastUtils.isNumberContent(accessGroupIdOrName)){
            return AccessGroupCache.getInstance().get(CastUtils.getIntegerValue(accessGroupIdOrName));
        }
        Integer accessGroupId = getEntityIdByShortName(
                EntityNameConstants.ACCESSGROUP, CastUtils.getStringValue(accessGroupIdOrName));
        return AccessGroupCache.getInstance().get(accessGroupId);
    }

    public User getUser(Integer userId) {
        return UserCache.getInstance().get(userId);
    }

    public List<Integer> getUserAccessGroupIds(Integer userId) {
        return UserAccessGroupIdsCache.getInstance().get(userId);
    }

    public Role getRole(Integer roleId) {
        return RoleCache.getInstance().get(roleId);
    }

    /**
     * Takes a String rather than Object. On the name path the argument itself is the key, with no
     * CastUtils conversion.
     */
    public Role getRoleByIdOrName(String idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return RoleCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return RoleCache.getInstance().get(idOrName);
    }

    /**
     * Find entity constraint description by entityTypeId.
     *
     * @param entityTypeId cache key
     * @return entity constraint description
     */
    public EntityConstraintDescription getEntityConstraintDescription(Integer entityTypeId) {
        return EntityConstraintDescriptionCache.getInstance().get(entityTypeId);
    }

    public Alert getAlert(Integer alertId) {
        return AlertCache.getInstance().get(alertId);
    }

    public Alert getAlertByIdOrName(Object idOrName) {
        if(CastUtils.isNumberContent(idOrName)){
            return AlertCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return AlertCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    public List<Integer> getEntityAlertIds(Integer entityTypeId) {
        return EntityAlertCache.getInstance().get(entityTypeId);
    }

    public Notification getNotification(Integer notificationId) {
        return NotificationCache.getInstance().get(notificationId);
    }

    /**
     * By id, or by name within the current workspace (then the system workspace).
     */
    public Notification getNotificationByIdOrName(Object idOrName) {
        // The argument is not branched on here: the key is always the current workspace id plus
        // the argument's string form, so a numeric id such as 7 arrives as "7" and any
        // id-versus-name handling rests with NotificationCache.
        return NotificationCache.getInstance().get(ContextUtils.getWorkspaceId(),
                CastUtils.getStringValue(idOrName));
    }

    public CalendarDescription getCalendarDescription(String shortName) {
        // Null or empty short names throw ValidationException, unlike the IllegalArgumentException
        // that table-name lookups use.
        if (shortName == null || shortName.isEmpty()) {
            throw new ValidationException("Calendar shortName can't be null");
        }
        return CalendarDescriptionCache.getInstance().get(shortName);
    }

    public CalendarEventMapping getCalendarEventMapping(Integer entityTypeId) {
        return CalendarEventMappingCache.getInstance().get(entityTypeId);
    }

    /**
     * Returns the rule ids cached for one entity type and event pair.
     */
    public List<Integer> getEntityRule(Integer entityTypeId, Integer eventId) {
        return EntityRuleCache.getInstance().get(entityTypeId, eventId);
    }

    /**
     * Returns, per entity type, a map from string keys to lists of rule ids.
     */
    public Map<String, List<Integer>> getEntityRuleUI(Integer entityTypeId) {
        return EntityRuleUICache.getInstance().get(entityTypeId);
    }

    /**
     * The entity type can be given as an id or a name because the parameter is Object. Callers in
     * this class pass "button", EntityNameConstants.ACCESSGROUP and
     * EntityNameConstants.WORKSPACE_ID.
     */
    public Integer getEntityIdByShortName(Object entityTypeIdOrName, String shortName) {
        return EntityIdCache.getInstance().get(entityTypeIdOrName, shortName);
    }

    public Workspace getWorkspace(Integer workspaceId) {
        return WorkspaceCache.getInstance().get(workspaceId);
    }

    public Workspace getWorkspace(String shortName) {
        // Same two-step pattern as access groups: short name to id through EntityIdCache, then
        // WorkspaceCache by id.
        Integer workspaceId = getEntityIdByShortName(EntityNameConstants.WORKSPACE_ID, shortName);
        return WorkspaceCache.getInstance().get(workspaceId);
    }

    /**
     * Writes straight into WorkspaceCache under the given id, the key that getWorkspace(Integer)
     * reads.
     */
    public void addWorkspace(Integer workspaceId, Workspace workspace){
        WorkspaceCache.getInstance().put(workspaceId, workspace);
    }

    public NewsFeedDescription getNewsFeedDescription(Integer newsFeedId) {
        return NewsFeedDescriptionCache.getInstance().get(newsFeedId);
    }

    public DisplayUserSettings getDisplayUserSettings(Integer displayId, Integer userId, Integer favoritesId) {
        // Settings are keyed by display, user and favorites id together, so each favorites entry
        // of the same user and display has its own cached value.
        return DisplayUserSettingsCache.getInstance().get(displayId, userId, favoritesId);
    }

    public Boolean getDisplayUserSubscription(Integer displayId, Integer userId) {
        return DisplayUserSubscriptionCache.getInstance().get(displayId, userId);
    }

    public DashboardDescription getDashboardDescription(Integer dashboardTypeId) {
        return DashboardDescriptionCache.getInstance().get(dashboardTypeId);
    }

    public Transition getTransition(Integer transitionId) {
        return TransitionCache.getInstance().get(transitionId);
    }

    /**
     * Keyed by transition id and the runAfterTransition flag, so the rules run before and after a
     * transition are cached as separate id lists.
     */
    public List<Integer> getTransitionRule(Integer transitionId, Boolean runAfterTransition) {
        return TransitionRuleCache.getInstance().get(transitionId, runAfterTransition);
    }

    public List<EntityNotification> getEntityNotification(Integer entityTypeId, Integer eventId,
            Integer transitionId) {
        // Keyed by entity type, event and transition together.
        return EntityNotificationCache.getInstance().get(entityTypeId, eventId, transitionId);
    }

    /**
     * Calls cleanUp on EntityDescriptionCache alone; the bulk methods in CacheUpdater call
     * invalidateAll instead.
     */
    public void cleanUpEntityDescriptionCache() {
        EntityDescriptionCache.getInstance().cleanUp();
    }

    public Integer getDisplayDescriptionId(String displaySettingsName) {
        // Rejects null and the literal text "null" in any letter case, for example "NULL". An
        // empty string is not rejected and goes to the cache as a name.
        if (displaySettingsName == null || "null".equalsIgnoreCase(displaySettingsName)) {
            throw new IllegalArgumentException("displaySettingsName can't be null");
        }
        // The lookup is scoped to the workspace taken from ContextUtils.
        return DisplayDescriptionIdCache.getInstance().get(ContextUtils.getWorkspaceId(), displaySettingsName);
    }

    public Integer getUnreadNewsCount(Integer userId) {
        if (userId == null){
            // A null user gets 0 without touching UnreadNewsCache.
            return 0;
        }
        return UnreadNewsCache.getInstance().get(userId);
    }

    public void resetUnreadNewsCount(Integer userId) {
        if(userId == null){
            // A null user is ignored; otherwise refresh is called on that user's entry in
            // UnreadNewsCache, which getUnreadNewsCount reads.
            return;
        }
        UnreadNewsCache.getInstance().refresh(userId);
    }

    public DashboardDescription getDashboardDescription(Integer workspaceId, String dashboardName) {
        return DashboardDescriptionCache.getInstance().get(workspaceId, dashboardName);
    }

    public MeasureUnit getMeasureUnit(Integer measureUnitId) {
        return MeasureUnitCache.getInstance().get(measureUnitId);
    }

    public TimeZone getTimeZone(String tzName) {
        return TimeZoneCache.getInstance().get(tzName);
    }

    public TimeZone getTimeZone(Integer timeZoneId) {
        // The numeric id is turned into its string form, for example 3 into "3", and sent to the
        // same string-keyed lookup that getTimeZone(String) uses.
        return TimeZoneCache.getInstance().get(CastUtils.getStringValue(timeZoneId));
    }

    public FieldFormat getFieldFormatByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return FieldFormatCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return FieldFormatCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    /**
     * Each of the four wizard lookups below uses the same id-or-name split over its own cache.
     */
    public Wizard getWizardByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return WizardCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return WizardCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    public WizardTransition getWizardTransitionByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return WizardTransitionCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return WizardTransitionCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    public WizardStep getWizardStepByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return WizardStepCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return WizardStepCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    public WizardTransitionRule getWizardTransitionRuleByIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return WizardTransitionRuleCache.getInstance().get(CastUtils.getIntegerValue(idOrName));
        }
        return WizardTransitionRuleCache.getInstance().get(CastUtils.getStringValue(idOrName));
    }

    /**
     * Returns the class list cached for one workspace, which is given by numeric id or by name.
     */
    public List<Class<?>> getClassLibraryListOfClassesByWorkspaceIdOrName(Object idOrName) {
        if (CastUtils.isNumberContent(idOrName)) {
            return ClassLibraryWorkspaceIdToListOfClassesCache.getInstance()
                    .get(CastUtils.getIntegerValue(idOrName));
        }
        return ClassLibraryWorkspaceIdToListOfClassesCache.getInstance()
                .get(CastUtils.getStringValue(idOrName));
    }

    /**
     * Maps a user id to its workspace user id with a single-key lookup.
     */
    public Integer getWorkspaceUserIdByUserId(Integer userId) {
        return WorkspaceUserIdCache.getInstance().get(userId);
    }

    /**
     * The reverse mapping needs the workspace id as well, because the key is the pair of workspace
     * id and workspace user id.
     */
    public Integer getUserIdByWorkspaceUserId(Integer workspaceId, Integer workspaceUserId) {
        return UserIdByWorkspaceUserIdCache.getInstance().get(workspaceId, workspaceUserId);
    }

    public String getDaemonShortName(Integer workspaceId, String daemonName) {
        return DaemonShortNameCache.getInstance().get(workspaceId, daemonName);
    }
    public String getDaemonShortName(String daemonName) {
        // Same lookup as the two-argument form, with the workspace taken from ContextUtils.
        return DaemonShortNameCache.getInstance().get(ContextUtils.getWorkspaceId(), daemonName);
    }

}

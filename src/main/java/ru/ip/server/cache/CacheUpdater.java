/*
 * Keeps the caches in step with changes to stored records and clears them in bulk. Create, update
 * and delete events are dispatched by the record's table name, converted to system case, to
 * handlers collected by reflection once when the class loads. Records that are null, empty or
 * whose table has no handler are skipped and reported as false. updateCacheByQuery re-reads
 * matching records and sends each through the update path. The invalidate methods clear a fixed
 * set of cache singletons, with the access caches grouped in a method that the full invalidation
 * also calls.
 */
package ru.ip.server.cache;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import ru.ip.server.Constants;
import ru.ip.server.cache.reflection.CacheUpdaterClass;
import ru.ip.server.cache.reflection.ReflectCacheUpdaterCollector;
import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.cache.wizard.WizardStepCache;
import ru.ip.server.cache.wizard.WizardTransitionCache;
import ru.ip.server.cache.wizard.WizardTransitionRuleCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizedNamesCache;
import ru.ip.server.localization.WebStaticLocalizationCache;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class CacheUpdater {

    private static final Log log = Log.getLogger(CacheUpdater.class.getName());

    /**
     * Built once during class initialisation. Lookups use table names converted by
     * CommonUtils.toSystemCase, so only keys in that form can match.
     */
    private static final Map<String, CacheUpdaterClass> tableNameToCacheUpdaterMap = ReflectCacheUpdaterCollector.collectUpdaters();

    private CacheUpdater() {}

    /**
     * Returns TRUE only when a handler for the entity's table was found and its onCreate ran.
     * Exceptions thrown by the handler propagate to the caller.
     */
    public static Boolean addCache(EntityDTO entity) {
        return execCacheCommand(entity, name -> tableNameToCacheUpdaterMap.get(name).onCreate(entity));
    }

    public static Boolean updateCache(EntityDTO entity) {
        return execCacheCommand(entity, name -> tableNameToCacheUpdaterMap.get(name).onUpdate(entity));
    }

    public static Boolean removeCache(EntityDTO entity) {
        return execCacheCommand(entity, name -> tableNameToCacheUpdaterMap.get(name).onDelete(entity));
    }

    /**
     * Trace: a null entity or one CommonUtils.isEmpty reports as empty gives false. Otherwise the
     * table name is converted to system case; if the map lacks that key the result is false. If
     * the key is present the command runs and the result is true. The command's own map lookup
     * finds a handler because containsKey was checked first.
     */
    private static boolean execCacheCommand(EntityDTO entity, Consumer<String> command) {
        return Optional.ofNullable(entity)
                .filter(e -> Boolean.FALSE.equals(CommonUtils.isEmpty(e)))
                .map(e -> CommonUtils.toSystemCase(e.getTableName()))
                .filter(tableNameToCacheUpdaterMap::containsKey)
                .map(name -> {
                    command.accept(name);
                    return true;
                })
                .orElse(false);
    }

    public static void updateCacheByQuery(Integer entityTypeId, String query) {
        // The query string becomes the where clause of a select on the given entity type, and
        // every matching record is sent through updateCache.
        List<EntityDTO> recordList = QueryUtils.select()
                .from(entityTypeId)
                .where(query)
                .getRecordList();
        for (EntityDTO entityDTO : recordList) {
            try {
                updateCache(entityDTO);
            } catch (Exception e) {
                // A failure on one record is logged with its tag and cause message, and the loop
                // goes on with the next record. Records whose table has no handler are skipped
                // silently.
                log.error("Failed update cache for " + entityDTO.getTag() + ": " + ExceptionUtils.getCauseMessage(e));
            }
        }
    }

    public static void removeCache(Integer entityTypeId, Integer recordId) {
        // Acts only when CommonUtils.isSame matches the entity type id against "Workspace", and
        // then drops just that record from WorkspaceCache. For any other type it does nothing.
        if (CommonUtils.isSame(entityTypeId, "Workspace")) {
            WorkspaceCache.getInstance().remove(recordId);
        }
    }

    /**
     * Only the caches named here and in invalidateAccessCache are cleared. Others reached through
     * CacheManager, such as UserCache, WorkspaceCache and UnreadNewsCache, keep their contents.
     */
    public static void invalidateAllCaches() {
        EntityDescriptionCache.getInstance().invalidateAll();
        FieldFormatCache.getInstance().invalidateAll();
        EntityTypeIdCache.getInstance().invalidateAll();
        EntityFieldCache.getInstance().invalidateAll();
        EntityConstraintDescriptionCache.getInstance().invalidateAll();
        DisplayDescriptionCache.getInstance().invalidateAll();
        DisplayDescriptionIdCache.getInstance().invalidateAll();
        DashboardDescriptionCache.getInstance().invalidateAll();
        DashboardDescriptionIdCache.getInstance().invalidateAll();
        DisplayUserSettingsCache.getInstance().invalidateAll();
        DisplayUserSubscriptionCache.getInstance().invalidateAll();
        DefaultDisplayDescriptionIdCache.getInstance().invalidateAll();
        NewsFeedDescriptionCache.getInstance().invalidateAll();
        APIv2MetadataCache.getInstance().invalidateAll();
        CalendarDescriptionCache.getInstance().invalidateAll();
        CalendarEventMappingCache.getInstance().invalidateAll();
        TimeZoneCache.getInstance().invalidateAll();
        ButtonCache.getInstance().invalidateAll();
        RuleCache.getInstance().invalidateAll();
        EntityRuleCache.getInstance().invalidateAll();
        EntityRuleUICache.getInstance().invalidateAll();
        EntityButtonCache.getInstance().invalidateAll();
        EntityFieldAccessCache.getInstance().invalidateAll();
        HistorySettingsCache.getInstance().invalidateAll();
        EntityAlertCache.getInstance().invalidateAll();
        EntityIdCache.getInstance().invalidateAll();
        NotificationCache.getInstance().invalidateAll();
        EntityNotificationCache.getInstance().invalidateAll();
        AlertCache.getInstance().invalidateAll();
        ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().invalidateAll();
        WorkflowCache.getInstance().invalidateAll();
        TransitionCache.getInstance().invalidateAll();
        TransitionRuleCache.getInstance().invalidateAll();
        WizardCache.getInstance().invalidateAll();
        WizardStepCache.getInstance().invalidateAll();
        WizardTransitionCache.getInstance().invalidateAll();
        WizardTransitionRuleCache.getInstance().invalidateAll();

        LocalizedNamesCache.getInstance().invalidateAll();
        WebStaticLocalizationCache.getInstance().invalidateAll();

        invalidateAccessCache();
        MeasureUnitCache.getInstance().invalidateAll();
        WorkspaceKafkaSettingsCache.getInstance().invalidateAll();
        UserSessionVarsCache.getInstance().invalidateAll();
        UserMessageCache.getInstance().invalidateAll();
    }

    /**
     * Clears the caches holding access groups, roles, per-user entity and display access, field
     * and button access, and menus. It can be called on its own without touching the descriptive
     * caches.
     */
    public static void invalidateAccessCache() {
        AccessGroupCache.getInstance().invalidateAll();
        EntityAccessCache.getInstance().invalidateAll();
        EntityButtonCache.getInstance().invalidateAll();
        EntityFieldAccessCache.getInstance().invalidateAll();
        DisplayAccessCache.getInstance().invalidateAll();
        RoleCache.getInstance().invalidateAll();
        MenuItemCache.getInstance().invalidateAll();
        UserMenuCache.getInstance().invalidateAll();
        UserAccessGroupIdsCache.getInstance().invalidateAll();
    }

    public static void updateClassLibraryClasses(Integer workspaceId) {
        // For the system workspace every cached class list is cleared first. For any other
        // workspace only that workspace's entry is refreshed, and the lists of other workspaces
        // stay as they are.
        if (Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) {
            ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().invalidateAll();
        }
        ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().refresh(workspaceId);
    }
}

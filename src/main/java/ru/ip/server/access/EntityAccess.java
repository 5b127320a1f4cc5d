/*
 * Decides what one user may do with records of one entity type. The constructor first checks that
 * the user's workspace may see the type. It then keeps only the cached access-map entries that
 * apply to the user, and builds from them an SQL restriction once. canSelect, canCreate,
 * canUpdate, canDelete and canCancel later walk the same kept entries, and the first entry that
 * passes its flag, its calculated-user or calculated-group check and, where one applies, its
 * per-record condition grants the action. Static helpers apply related administrator and
 * workspace-owner rules and add workspace filters to queries.
 */
package ru.ip.server.access;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.User;
import ru.ip.server.security.UserRole;
import ru.ip.server.utils.AccessUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.UserUtils;

/**
 * Отвечает за определение прав пользвоателя на доступ к бизнес-сущностям
 * <p>
 * На основе карты доступа к бизнес-сущностям определяет права пользователя
 * </p>
 * <p>Предоставляет функции:</p>
 * <ul>
 * <li> SQL-ограничение списка доступных для просмотра пользователю записей
 * <li> Boolean canCreate(): определяет права на создание экземпляра бизнес-сущности
 * <li> Boolean canUpdate(row): определяет права на изменение указанной записи
 * <li> Boolean canDelete(row): определяет права на удаление указанной записи
 * </ul>
 */
public class EntityAccess {
    private static final Log log = Log.getLogger(EntityAccess.class);

    /**
     * Format template taking the access-map id, shared by the warnings from entry registration and
     * from building the restriction query.
     */
    public static final String FAILED_PROCESS_MAP = "Ошибка при вычислении карты доступа id=%s";

    private final Integer entityTypeId;
    private final Integer userId;
    /**
     * Holds only the entries that target this user; filled once by the constructor and read by
     * every can* method and the restriction builder.
     */
    private final List<EntityAccessEntry> accessMapList = new ArrayList<>();
    /**
     * Assigned once in the constructor; if loading or building throws, the catch leaves it null.
     */
    private String restrictionQuery;

    /**
     * Констуктор
     *
     * @param entityTypeId ид бизнес-сущности
     * @param userId       ид пользователя
     */
    public EntityAccess(Integer entityTypeId, Integer userId) {
        this.entityTypeId = entityTypeId;
        this.userId = userId;
        // Runs outside the try, so an unknown user, an unknown entity type or a workspace mismatch
        // leaves the constructor as an exception instead of being only logged.
        validateWorkspaceEntityAccess(entityTypeId, userId);
        try {
            // Registration must finish first because initRestrictionQuery reads the filled
            // accessMapList.
            CacheManager.getInstance().getEntityAccessEntryList(this.entityTypeId).forEach(this::registerEntityAccessMap);
            restrictionQuery = initRestrictionQuery();
        } catch (Exception e) {
            // Any other failure is only logged, which can leave a partly filled entry list and no
            // restriction query.
            log.error("Unable to initialize EntityAccess for entityTypeId=" + entityTypeId + " and userId=" + userId + ". Cause: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Keeps an entry only when it targets this user: group entries by group membership, user
     * entries by matching id or short name, and every other object type unconditionally, because
     * calculated targets can only be judged per call in evaluateCalculatedAccessObjectType.
     */
    private void registerEntityAccessMap(EntityAccessEntry accessEntry) {
        try {
            AccessObjectType entityAccessType = accessEntry.getAccessObjectType();
            if (entityAccessType == AccessObjectType.ACCESS_GROUP) {
                // emptySub chooses between the entry's short name and its id as the key of the
                // access group.
                AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(CommonUtils.emptySub(accessEntry.getAccessEntitySn(), accessEntry.getAccessEntityId()));
                if (accessGroup.hasUser(userId)) {
                    accessMapList.add(accessEntry);
                }
            } else if (entityAccessType == AccessObjectType.USER) {
                User user = UserUtils.getUser(userId);
                // A match on either the id or the short name is enough; an unknown user drops the
                // entry.
                if (user != null && (CommonUtils.isSame(user.getUserId(), accessEntry.getAccessEntityId()) || CommonUtils.isSame(user.getShortName(), accessEntry.getAccessEntitySn()))) {
                    accessMapList.add(accessEntry);
                }
            } else {
                accessMapList.add(accessEntry);
            }
        } catch (Exception e) {
            // Because add is the last step, a failing entry is never kept, and the remaining
            // entries are still registered.
            log.warn(String.format(FAILED_PROCESS_MAP, accessEntry.getAccessMapId()), e);
        }
    }

    /**
     * Формирует SQL-запрос, на основе массива разрешений к сущности для пользователя. и ограничений карты Доступа,
     * возвращающих список доступных для просмотра пользователем ИД записей
     *
     * @return SQL-условие ограничения доступа к сущности для пользователя
     */
    private String initRestrictionQuery() {
        List<String> restrictArray = new ArrayList<>();
        for (EntityAccessEntry accessEntry : accessMapList) {
            try {
                // A null condition and a null record mean only the select flag and the
                // calculated-type check count here; a calculated entry whose calculation reads
                // record. passes this check.
                if (accessEntry.getCanSelect() && evaluateAccessCondition(accessEntry, accessEntry.getCanSelect(), null, null)) {
                    // An empty select condition means 1=1, so such an entry leaves rows
                    // unrestricted.
                    String queryCondition = SQLUtils.normalizeBooleanQuery(JavaInterpreter.resolveQueryVars(CommonUtils.emptySub(accessEntry.getCanSelectCondition(), "1=1")));
                    if ("1=1".equals(queryCondition)) {
                        // One unrestricted entry makes OR-ing the others pointless, so the loop
                        // returns at once.
                        return "1=1";
                    } else if (!"0=1".equals(queryCondition)) {
                        restrictArray.add(queryCondition);
                    } else {
                        // A condition that matches nothing would add nothing to the OR, so it is
                        // left out.
                        log.info("Query '" + queryCondition + "' excluded from restrictQuery");
                    }
                }
            } catch (Exception e) {
                // The failing entry contributes no condition, and a warning is also shown to the
                // user through the context messages.
                ContextUtils.addMessage(String.format(FAILED_PROCESS_MAP, accessEntry.getAccessMapId()), MessageType.WARNING);
                log.warn(String.format(FAILED_PROCESS_MAP, accessEntry.getAccessMapId()), e);
                e.printStackTrace();
            }
        }
        // Example: kept conditions 'a=1', '0=1' and 'b=2' give ' (a=1 OR b=2)'; if no condition
        // survives, the result is '0=1', so no rows are visible.
        return !CommonUtils.isEmpty(restrictArray) ? " (" + StringUtils.join(restrictArray, " OR ") + ")" : "0=1";
    }

    /**
     * @return сформированный SQL-запрос
     */
    public String getRestrictQuery() {
        // May be null when the constructor failed before assigning it.
        return restrictionQuery;
    }

    /**
     * Позволяет определить есть ли у пользователя право создавать бизнес-сущность
     *
     * @return доступ к созданию
     */
    public Boolean canCreate() {
        // No condition or record is passed, so only each entry's create flag and calculated check
        // decide; the first entry that passes grants creation.
        for (EntityAccessEntry accessEntry : accessMapList) {
            if (evaluateAccessCondition(accessEntry, accessEntry.getCanCreate(), null, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Позволяет определить есть ли у пользователя право на изменение экземпляра бизнес-сущности
     *
     * @param entityDTO - DTO объекта бизнес-сущности
     * @return доступ на изменение
     */
    public Boolean canUpdate(EntityDTO entityDTO) {
        // Records of a system entity type in a common workspace may be changed only by
        // administrators, whatever the access map allows.
        if (isSystemEntity(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID)) && !hasAdminAccess()) {
            return false;
        }

        // A record without an id is new, so update rights fall back to create rights.
        if (CommonUtils.isEmpty(entityDTO.getId())) {
            return canCreate();
        }
        for (EntityAccessEntry accessEntry : accessMapList) {
            // The entry's update condition is evaluated against this record; an entry whose
            // condition throws is skipped and the next one is tried.
            if (evaluateAccessCondition(accessEntry, accessEntry.getCanUpdate(), accessEntry.getCanUpdateCondition(), entityDTO)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Позволяет определить есть ли у пользователя право на удаление экземпляра бизнес-сущности
     *
     * @param entityDTO - DTO объекта бизнес-сущности
     * @return доступ на удаление
     */
    public Boolean canDelete(EntityDTO entityDTO) {
        // Same administrator guard as canUpdate; unlike it, a record without an id is not sent to
        // canCreate.
        if (isSystemEntity(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID)) && !hasAdminAccess()) {
            return false;
        }

        for (EntityAccessEntry accessEntry : accessMapList) {
            if (evaluateAccessCondition(accessEntry, accessEntry.getCanDelete(), accessEntry.getCanDeleteCondition(), entityDTO)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Позволяет определить есть ли у пользователя право на отмену экземпляра бизнес-сущности
     *
     * @param entityDTO DTO бизнес-сущности
     * @return доступ на отмену
     */
    public Boolean canCancel(EntityDTO entityDTO) {
        // No system-entity guard here; only the cancel flags, the calculated checks and the cancel
        // conditions decide.
        for (EntityAccessEntry accessEntry : accessMapList) {
            if (evaluateAccessCondition(accessEntry, accessEntry.getCanCancel(), accessEntry.getCanCancelCondition(), entityDTO)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Позволяет определить есть ли у пользователя право на просмотр экземпляра бизнес-сущности
     *
     * @return флаг доступности бизнес-таблицы на просмотр
     */
    public Boolean canSelect() {
        for (EntityAccessEntry accessEntry : accessMapList) {
            // Answers only whether some entry allows viewing at all; which rows are visible is
            // limited by the restriction query instead.
            if (evaluateAccessCondition(accessEntry, accessEntry.getCanSelect(), null, null)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Определяет системную бизнес-сущность
     *
     * @return системная бизнес сущность
     */
    public Boolean isSystemEntity(Integer entityRecordWorkspaceId) {
        return isSystemEntity(entityRecordWorkspaceId, entityTypeId);
    }

    /**
     * Both must hold: the record's workspace is one of the common workspaces and the entity type
     * is one of the system types.
     */
    public static Boolean isSystemEntity(Integer entityRecordWorkspaceId, Integer entityTypeId) {
        return WorkspaceAccess.COMMON_WORKSPACE_IDS.contains(entityRecordWorkspaceId)
                && WorkspaceAccess.SYSTEM_ENTITY_TYPE_IDS.contains(entityTypeId);
    }

    public Boolean hasAdminAccess() {
        return hasAdminAccess(userId);
    }

    public static Boolean hasAdminAccess(Integer userId) {
        // Membership in the administrators access group is the only test.
        AccessGroup adminAccessGroup = CacheManager.getInstance().getAccessGroup(AccessGroup.ADMINISTRATORS_GROUP_ID);
        return adminAccessGroup.hasUser(userId);
    }

    public static boolean hasAdminAccess(Integer userId, Integer usersWorkspaceId, Integer entityWorkspaceId) {
        // An administrator logged into another workspace gets no access to this one.
        if (!CommonUtils.isSame(usersWorkspaceId, entityWorkspaceId)) {
            return false;
        }
        return hasAdminAccess(userId);
    }

    /**
     * Three conditions must all hold: the same workspace, the WORKSPACE_OWNER role name (compared
     * ignoring case) and membership in the WORKSPACE_OWNERS access group.
     */
    public static Boolean hasWorkspaceOwnerAccess(Integer userId, Integer userWorkspaceId, Integer entityWorkspaceId) {
        if (!CommonUtils.isSame(userWorkspaceId, entityWorkspaceId)) {
            return false;
        }
        User user = CacheManager.getInstance().getUser(userId);
        if (!UserRole.WORKSPACE_OWNER.getName().equalsIgnoreCase(user.getRoleShortName())) {
            return false;
        }
        AccessGroup ownersAccessGroup = CacheManager.getInstance().getAccessGroup("WORKSPACE_OWNERS");
        return ownersAccessGroup.hasUser(userId);
    }

    public static boolean canEditFormAccess(Integer workspaceId) {
        // Uses the current user and current workspace; administrator or workspace-owner rights in
        // the given workspace are each enough.
        return hasAdminAccess(ContextUtils.getCurrentUserId(), ContextUtils.getWorkspaceId(), workspaceId) || hasWorkspaceOwnerAccess(ContextUtils.getCurrentUserId(), ContextUtils.getWorkspaceId(), workspaceId);
    }

    /**
     * Returns true for non-calculated object types, which registration already filtered. For
     * calculated ones it resolves the user or group, except when no record is given and the
     * calculation reads record.; then it returns true instead of failing on the missing record.
     */
    private Boolean evaluateCalculatedAccessObjectType(EntityAccessEntry accessEntry, EntityDTO entityDTO) {
        if (Arrays.asList(AccessObjectType.CALCULATED_ACCESS_GROUP, AccessObjectType.CALCULATED_USER).contains(accessEntry.getAccessObjectType())) {
            // An empty calculation becomes 'true', which contains no record. reference, so it is
            // always evaluated.
            String accessCalculation = CommonUtils.emptySub(accessEntry.getAccessCalculation(), "true");
            try {
                //Исключаем ситуацию, когда для создаваемой записи идет обращение
                //к expressions предназначенных для расчета доступа на базе record
                if (!CommonUtils.isEmpty(entityDTO) || !accessCalculation.contains("record.")) {
                    return evaluateAccessCalculatedCondition(accessEntry, entityDTO);
                } else return true;
            } catch (Exception e) {
                // A failed calculation is logged and the entry denies access.
                log.error("AccessMapId: " + accessEntry.getAccessMapId() + " Unable to evaluate accessCalculation:\n" + accessCalculation + "\nCause: " + ExceptionUtils.getCauseMessage(e), e);
                return false;
            }
        }
        return true;
    }

    /**
     * The order of checks matters: a false flag stops at once, then the calculated-type check
     * runs, then the per-record condition. With no condition or no record the entry grants; a
     * condition that returns false or throws makes this entry deny, and the caller moves on to the
     * next entry.
     */
    private Boolean evaluateAccessCondition(EntityAccessEntry accessEntry, Boolean baseFlag, String accessCondition, EntityDTO entityDTO) {
        if (!baseFlag) return false;
        if (evaluateCalculatedAccessObjectType(accessEntry, entityDTO)) {
            if (CommonUtils.isEmpty(accessCondition) || CommonUtils.isEmpty(entityDTO)) {
                return true;
            } else {
                try {
                    Boolean evaluationResult = JavaInterpreter.evalCondition(accessCondition, entityDTO, null);
                    if (evaluationResult) return true;
                } catch (Exception e) {
                    log.warn("Unable to evaluate expression: " + accessCondition + "\naccessMap: " + accessEntry, e);
                }
            }
        }
        return false;
    }


    /**
     * Оценивает вычисляемые сущности на базе java-кода
     *
     * @param accessEntry EntityAccessMap
     * @param entityDTO   MetaEntityDTO
     * @return true - ограничение проходит
     */
    private Boolean evaluateAccessCalculatedCondition(EntityAccessEntry accessEntry, EntityDTO entityDTO) {
        // A computed group id grants access when the user is a member of that group; a null id
        // means the entry cannot apply, so it denies.
        if (accessEntry.getAccessObjectType() == AccessObjectType.CALCULATED_ACCESS_GROUP) {
            Integer calculatedAccessGroupId = evaluateAccessGroupId(accessEntry, entityDTO);
            if (!CommonUtils.isEmpty(calculatedAccessGroupId)) {
                AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(calculatedAccessGroupId);
                return accessGroup.hasUser(userId);
            } else {
                log.info("Skip EntityAccessMap #" + accessEntry.getAccessMapId() + ", CALCULATED_ACCESS_GROUP accessObjectId is null");
                return false;
            }
        } else if (accessEntry.getAccessObjectType() == AccessObjectType.CALCULATED_USER) {
            Integer calculatedUserId = evaluateAccessUserId(accessEntry, entityDTO);
            if (!CommonUtils.isEmpty(calculatedUserId)) {
                // Grants only when the computed user id equals this instance's user.
                return CommonUtils.isSame(userId, calculatedUserId);
            } else {
                log.info("Skip EntityAccessMap #" + accessEntry.getAccessMapId() + ", CALCULATED_USER accessObjectId is null");
                return false;
            }
        } else {
            // Non-calculated types have nothing to compute here and pass.
            return true;
        }
    }

    /**
     * CODE runs the entry's calculation, and FIELD reads the user from the named record field; any
     * other calculation type yields null, which the caller treats as a denial. Both calls also
     * receive the entry's label from getAccessSettingsInfo.
     */
    private Integer evaluateAccessUserId(EntityAccessEntry accessEntry, EntityDTO entityDTO) {
        if (AccessCalculationType.CODE.equals(accessEntry.getCalculationType())) {
            return AccessCalculationUtils.evaluateCalculatedUser(accessEntry.getAccessCalculation(), entityDTO, accessEntry.getAccessSettingsInfo());
        } else if (AccessCalculationType.FIELD.equals(accessEntry.getCalculationType())) {
            return AccessCalculationUtils.evaluateFieldNameBasedUser(accessEntry.getFieldName(), entityDTO, accessEntry.getAccessSettingsInfo());
        }
        return null;
    }

    /**
     * Same dispatch as evaluateAccessUserId, but it resolves an access group id.
     */
    private Integer evaluateAccessGroupId(EntityAccessEntry accessEntry, EntityDTO entityDTO) {
        if (AccessCalculationType.CODE.equals(accessEntry.getCalculationType())) {
            return AccessCalculationUtils.evaluateCalculatedAccessGroup(accessEntry.getAccessCalculation(), entityDTO, accessEntry.getAccessSettingsInfo());
        } else if (AccessCalculationType.FIELD.equals(accessEntry.getCalculationType())) {
            return AccessCalculationUtils.evaluateFieldNameBasedAccessGroup(accessEntry.getFieldName(), entityDTO, accessEntry.getAccessSettingsInfo());
        }
        return null;
    }

    @Override
    public String toString() {
        return "EntityAccess [entityTypeId=" + entityTypeId + ", userId=" + userId + ", accessMapList=" + accessMapList + "]";
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getUserId() {
        return userId;
    }

    /**
     * Looks up the entity description and the user, then applies the checks below; the result is
     * either a normal return or an exception.
     */
    public static void validateWorkspaceEntityAccess(Integer entityTypeId, Integer userId) {
        validateWorkspaceEntityAccess(CacheManager.getInstance().getEntityDescription(entityTypeId), UserUtils.getUser(userId));
    }

    public static void validateWorkspaceEntityAccess(EntityDescription eDescription, User user) {
        if (user == null) {
            throw new IllegalArgumentException("Unknown User.");
        }
        // User ids below 10 skip the rest, including the unknown-entity-type check that follows.
        if (user.getUserId() < 10) {
            return;
        }
        if (eDescription == null) {
            throw new IllegalArgumentException("Unknown EntityType.");
        }
        // Denies only when the type belongs to neither the user's workspace nor the system
        // workspace; for example, a user in workspace 5 and a type in workspace 7 that is not the
        // system one throw.
        if (!CommonUtils.isSame(user.getWorkspaceId(), eDescription.getWorkspaceId()) && !CommonUtils.isSame(eDescription.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID)) {
            log.error("Access to EntityType: " + eDescription.getSignature() + " denied for user: " + user.getSignature() + " " +
                    "(user.workspaceId=" + user.getWorkspaceId() + ", entity.workspaceId=" + eDescription.getWorkspaceId() + ")");
            throw new AccessException("Access Denied.");
        }
    }


    /**
     * Возвращает restrict-выражение для запроса
     *
     * @param entityTypeId - ID сущности, для которой нужно получить
     * @return - restrict-выражение
     */
    public static String getRestrictQuery(Integer entityTypeId) {

        // The cached instance is looked up by type id; when there is none, '0=1' hides every row.
        EntityAccess eAccess = CacheManager.getInstance().getEntityAccess(entityTypeId);

        if (eAccess != null) {
            return eAccess.getRestrictQuery();
        }

        return "0=1";
    }

    /**
     * Возвращает restrict-выражение для запроса
     *
     * @param tableName - tableName сущности, для которой нужно получить
     * @return - restrict-выражение
     */
    public static String getRestrictQuery(String tableName) {

        // Same as the id variant but looks the instance up by table name, again falling back to
        // '0=1'.
        EntityAccess eAccess = CacheManager.getInstance().getEntityAccess(tableName);

        if (eAccess != null) {
            return eAccess.getRestrictQuery();
        }

        return "0=1";
    }

    /**
     * Формирует учет WORKSPACE_ID = CURRENT_WORKSPACE ДЛЯ entityTypeId  в query
     *
     * @param eDescription Дескриптор сущности
     * @param query        SQL-запрос
     * @return SQL запрос с включенным условием workspaceId = %текущему рабочему пространству%
     */
    public static String appendCurrentWorkspaceQuery(EntityDescription eDescription, String query) {
        // Limits the query to the current workspace only.
        return appendWorkspaceQuery(eDescription, query, Collections.singletonList(ContextUtils.getWorkspaceId()));
    }

    /**
     * Формирует учет WORKSPACE_ID in %разрешенным пользователю рабочим пространствам% ДЛЯ entityTypeId  в query
     *
     * @param eDescription Дескриптор сущности
     * @param query        SQL-запрос
     * @return SQL запрос с включенным условием workspaceId in %разрешенным пользователю рабочим пространствам%
     */
    public static String appendAllowedWorkspaceQuery(EntityDescription eDescription, String query) {
        // Limits the query to every workspace the current user is allowed.
        return appendWorkspaceQuery(eDescription, query, AccessUtils.getAllowedWorkspaceIds());
    }

    /**
     * Формирует учет WORKSPACE_ID = %заданному%  ДЛЯ entityTypeId  в query
     *
     * @param eDescription Дескриптор сущности
     * @param query        SQL-запрос
     * @param workspaceId  Идентификатор рабочего пространства
     * @return SQL запрос с включенным условием workspaceId = %переданы значению%
     */
    public static String appendWorkspaceQuery(EntityDescription eDescription, String query, Integer workspaceId) {
        return appendWorkspaceQuery(eDescription, query, Collections.singletonList(workspaceId));
    }

    public static String appendWorkspaceQuery(EntityDescription eDescription, String query, Collection<Integer> workspaceIds) {
        // Entities without a WORKSPACE_ID field come back unchanged, so the filter is added only
        // where that field exists.
        if (eDescription.hasField(FieldNameConstants.WORKSPACE_ID)) {
            // An IN condition on WORKSPACE_ID over the given ids is joined to the query by
            // SQLUtils.appendQuery.
            return SQLUtils.appendQuery(query, SQLUtils.in(FieldNameConstants.WORKSPACE_ID, workspaceIds, Integer.class));
        } else {
            return query;
        }
    }

    /**
     * Turns the deny-all restriction '0=1' (compared ignoring case) into an AccessException naming
     * the table, so callers get either a usable condition or an error.
     */
    public static String getRestrictionQueryOrThrowException(EntityDescription entityDescription) {
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
        String accessRestrictionQuery = entityAccess.getRestrictQuery();
        if ("0=1".equalsIgnoreCase(accessRestrictionQuery)) {
            throw new AccessException("У вас нет прав на доступ к записям в таблице '" + entityDescription.getDisplayName() + "'");
        }
        return accessRestrictionQuery;
    }

}

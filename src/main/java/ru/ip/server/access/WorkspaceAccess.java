package ru.ip.server.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Класс с методами для проверки доступа на редактирование таблиц рабочих пространств разных уровней
 */
public class WorkspaceAccess {
    private WorkspaceAccess() {
    }

    /**
     * Список workspace, которые считаются общими
     */
    public static final List<Integer> COMMON_WORKSPACE_IDS =
            Collections.unmodifiableList(Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, Constants.TEMPLATE_WORKSPACE_ID));

    /**
     * Список идентификаторов системных таблиц
     */
    public static final List<Integer> SYSTEM_ENTITY_TYPE_IDS =
            Collections.unmodifiableList(Arrays.asList(
                    EntityNameConstants.ENTITYTYPE,
                    EntityNameConstants.ENTITYFIELD,
                    EntityNameConstants.FIELDFORMAT,
                    EntityNameConstants.DASHBOARDTYPE,
                    EntityNameConstants.DISPLAY_ID));

    /**
     * Список таблиц, которые считаются системными
     */
    public static final List<String> SYSTEM_TABLE_NAMES =
            Collections.unmodifiableList(
                    Stream.of("ENTITYTYPE", "ENTITYFIELD", "FIELDFORMAT", "DashboardType", "Display", "DisplaySearchField")
                            .map(CommonUtils::toSystemCase).collect(Collectors.toList()));

    /**
     * Функция определения является таблица системной или нет
     *
     * @param tableName - название таблицы
     * @return true - если таблица системная
     */
    private static boolean isSystemTable(String tableName) {
        // Both sides are normalized with toSystemCase, so "Display" and "DISPLAY" match the same
        // entry.
        return SYSTEM_TABLE_NAMES.contains(CommonUtils.toSystemCase(tableName));
    }

    /**
     * Функция проверки возможности редактирования таблицы/записи для пользователя
     * в зависимости от workspaceId таблицы/записи и workspaceId пользователя
     *
     * @param tableName         - название таблицы
     * @param entityWorkspaceId - workspaceId таблицы/записи
     * @param userWorkspaceId   - workspaceId пользователя
     * @return является ли доступ разрешенным (true - запись или таблицу можно редактировать, false - нет)
     */
    public static boolean checkBasicAccess(final String tableName, final Integer entityWorkspaceId, final Integer userWorkspaceId) {
        // Only system tables are bound to a workspace. Every other table is editable from any
        // workspace.
        if (isSystemTable(tableName)) {   // Если системная таблица
            // A null on either side compares via CommonUtils.isSame and is not rejected here,
            // unlike in validateCurrentUserBasicAccess.
            return CommonUtils.isSame(userWorkspaceId, entityWorkspaceId);
        }
        return true;
    }

    /**
     * Функция проверки возможности редактирования таблицы/записи для текущего пользователя
     * в зависимости от workspaceId таблицы/записи и workspaceId пользователя
     *
     * @param tableName         - название таблицы
     * @param entityWorkspaceId - workspaceId таблицы/записи
     * @return является ли доступ разрешенным (true - запись или таблицу можно редактировать, false - нет)
     */
    public static boolean checkCurrentUserBasicAccess(final String tableName, final Integer entityWorkspaceId) {
        return checkBasicAccess(tableName, entityWorkspaceId, ContextUtils.getWorkspaceId());
    }


    /**
     * Функция валидации возможность редактирования/добавления таблицы/записи для текущего пользователя
     * в зависимости от workspaceId таблицы/записи и workspaceId текущего пользователя<p>
     *
     * @param tableName  - название таблицы
     * @param recordList - список записей таблицы для проверки
     */
    public static void validateCurrentUserBasicAccess(final String tableName, List<EntityDTO> recordList) {
        // Step order matters. The cheap table check comes first, then the deploy bypass, then the
        // workspace lookup, so non-system tables never fail on a missing workspace.
        if (!isSystemTable(tableName)) return;  // Если не системная таблица, то доступ однозначно разрешен

        // While a workspace deploy is running, records from another workspace may be written into
        // system tables.
        if (ContextUtils.getBooleanEnvVar("__is_workspace_deploying", false)) return; // в режиме деплоя проверка не выполняется

        Integer currentUserWorkspaceId = ContextUtils.getWorkspaceId();
        // For system tables an unknown user workspace is denied outright instead of being compared
        // as null.
        if (currentUserWorkspaceId == null)
            throw new AccessException("Access denied: Unknown currentWorkspaceId");

        // One foreign record rejects the whole batch. Any records before it in the list have
        // already been checked but have not yet been saved.
        for (EntityDTO entityDTO : recordList) {
            // A record from another workspace passes only if isUserEntityTypeUpdateAllowed grants
            // the exception.
            if (!CommonUtils.isSame(currentUserWorkspaceId, entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID))
                    && !isUserEntityTypeUpdateAllowed(entityDTO))
                throw new AccessException("Access denied: You can't create/edit record " + entityDTO.getTag()
                        + " currentWorkspaceId=" + currentUserWorkspaceId
                        + ", entityWorkspaceId=" + entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
    }

    /**
     * Функция валидации редактирования/добавления таблицы/записи для текущего пользователя.
     * Проверяет попадает ли имя таблицы в лицензируемые таблицы.
     * Если да, то проверяет есть ли для таблицы с именем tableName таблица с этим именем в списке лицензий текущего пользователя.
     * Если лицензия не подтверждена, то выбрасывается AccessException
     *
     * @param tableName - название таблицы
     */
    public static void validateCurrentUserModuleAccess(String tableName) {
        // Daemon threads skip license checks entirely.
        if (Thread.currentThread().isDaemon()) return;       // Если это поток-демон
        // The lookup here uses the toSystemCase name, but line 276 compares the raw tableName. The
        // caller's casing therefore has to match the module's list.
        if (!LicenseManager.getAllLicensedTableNames().contains(CommonUtils.toSystemCase(tableName)))
            return;  // Если не лицензируемая таблица, то доступ однозначно разрешен
        List<LicenseModule> licenseModules = LicenseManager.getCurrentUserLicenseModules();
        for (LicenseModule licenseModule : licenseModules) {
            // A single module that lists the table is enough.
            if (licenseModule.getLicensedTableNames().contains(tableName)) return; // Если таблица разрешена текущей лицензией
        }
        throw new AccessException(String.format("Access denied: Your current role not authorized to create/edit records in table %s", tableName));
    }

    /**
     * Функция для определения возможности редактирования системных таблиц
     *
     * @param entityDTO - запись таблицы для проверки
     * @return true - если редактирование записи разрешено
     */
    private static boolean isUserEntityTypeUpdateAllowed(EntityDTO entityDTO) {
        // Applies only to records of the system entity types. Records of any other entity type
        // from a foreign workspace are always denied.
        if (SYSTEM_ENTITY_TYPE_IDS.contains(entityDTO.getEntityTypeId())) {
            Integer entityTypeId = entityDTO.getAsInteger("entityTypeId");
            // An EntityType or EntityField record describing the USER entity may be edited across
            // workspaces, but only outside multi-tenant mode.
            return EntityNameConstants.USER.equals(entityTypeId) && !SystemProperties.getInstance().isMultiTenantMode();
        }
        return false;
    }
}

package ru.ip.server.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.audit.HistoryUtils;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.CopyUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс утилит работы с исключительными таблицами. К исключительным вне
 * зависимости от рабочего пространства относятся таблицы: история, комментарии
 * и входящие/исходящие сообщения.
 */
public class ExceptionalTableUtils {

    /**
     * Список имён системных исключительных таблиц.
     */
    private static final List<String> SYSTEM_EXCEPTIONAL_TABLE_NAMES = Collections.unmodifiableList(
            Stream
                    .of(
                            "history",
                            EntityNameConstants.COMMENT_NAME,
                            EntityNameConstants.EMAIL_IN_NAME,
                            "EmailOut"
                    )
                    .map(CommonUtils::toSystemCase)
                    .collect(Collectors.toList())
    );

    /**
     * Список идентификаторов системных исключительных таблиц
     */
    private static List<Integer> systemExceptionalTableIds = new ArrayList<Integer>();

    private ExceptionalTableUtils() {
    }

    /**
     * Возвращает список системных исключительных таблиц.
     *
     * @return {@link List} системных исключительных таблиц
     */
    public static List<String> getSystemExceptionalTableNames() {
        return SYSTEM_EXCEPTIONAL_TABLE_NAMES;
    }

    /**
     * Возвращает список идентификаторов системных исключительных таблиц.
     * Загружается из базы, пока список пуст, и затем хранится в памяти.
     *
     * @return {@link List} идентификаторов системных исключительных таблиц
     */
    public static List<Integer> getSystemExceptionalTableIds() {
        // The ids are loaded lazily and cached for the life of the class. If the query returns
        // nothing, the database is queried again on every call.
        if (CommonUtils.isEmpty(systemExceptionalTableIds)) {
            systemExceptionalTableIds = QueryUtils
                    .select()
                    .from(EntityNameConstants.ENTITYTYPE)
                    .where("workspaceId=:_ws_id and tableName in (:_t_names)")
                    .bind("_ws_id", Constants.SYSTEM_WORKSPACE_ID)
                    .bind("_t_names", CastUtils.toTypedBingingArray(getSystemExceptionalTableNames(), SystemDataType.STRING))
                    .getIds();
        }
        return systemExceptionalTableIds;
    }

    /**
     * Определяет, является ли таблица с указанным именем системной
     * исключительной таблицей.
     *
     * @param tableName имя таблицы
     * @return <i>true</i>, если таблица является системной исключительной,
     * иначе <i>false</i>
     */
    public static boolean isSystemExceptionalTableName(String tableName) {
        // The name is converted with CommonUtils.toSystemCase, so this check compares it in the
        // same form as the stored list.
        return SYSTEM_EXCEPTIONAL_TABLE_NAMES.contains(CommonUtils.toSystemCase(tableName));
    }

    /**
     * Определяет, является ли таблица с указанным идентификатором типа сущности
     * системной исключительной таблицей.
     *
     * @param entityTypeId идентификатор типа сущности
     * @return <i>true</i>, если таблица является системной исключительной,
     * иначе <i>false</i>
     */
    public static boolean isSystemExceptionalTableId(Integer entityTypeId) {
        return getSystemExceptionalTableIds().contains(entityTypeId);
    }

    /**
     * Процедура создания таблицы истории в рабочем пространстве. Копирование
     * таблицы из системного и соответствующего поля-ссылки из типа сущности в
     * типе поля по умолчанию.
     *
     * @param workspaceId Идентификатор рабочего пространства, в котором должна
     *                    быть создана история
     */
    public static void createWorkspaceHistory(Integer workspaceId) {
        EntityDTO workspaceHistory = HistoryUtils.getWorkspaceHistoryEntityType(workspaceId);
        // The method does nothing if the workspace already has a history type, so it can be called
        // more than once.
        if (!CommonUtils.isEmpty(workspaceHistory)) {
            return;
        }
        // The history type is cloned from the system type and then activated; the default history
        // format is then copied and assigned to the workspace fields.
        CopyUtils.cloneEntityType(EntityNameConstants.SYS_HISTORY, workspaceId);
        EntityTypeUtils.activateEntityTypesByQuery(
                "workspaceId=" + workspaceId
                        + " and tableName='" + "history" + "'");
        EntityDTO fieldFormatDTO = QueryUtils.getRecordById(EntityNameConstants.FIELDFORMAT, FieldFormat.DEFAULT_HISTORY);
        Integer wsFieldFormatId = copyFieldFormatToWorkspace(fieldFormatDTO, workspaceId);
        reassignDefaultFieldFormat(workspaceId, fieldFormatDTO.getId(), wsFieldFormatId);
    }

    /**
     * Процедура создания таблицы комментариев в рабочем пространстве.
     * Копирование таблицы из системного и соответствующего поля-ссылки из типа
     * сущности в типе поля по умолчанию.
     *
     * @param workspaceId Идентификатор рабочего пространства, в котором должна
     *                    быть создана таблица комментариев
     */
    public static void createWorkspaceComments(Integer workspaceId) {
        // Unlike the history method, this one does not check for an existing table, so calling it
        // twice clones the comment type again.
        CopyUtils.cloneEntityType(EntityNameConstants.SYS_COMMENT, workspaceId);
        EntityTypeUtils.activateEntityTypesByQuery(
                "workspaceId=" + workspaceId
                        + " and tableName='" + EntityNameConstants.COMMENT_NAME + "'");
        // This uses the system format with short name "COMMENT_LIST"; the method fails if that
        // format is missing.
        EntityDTO fieldFormatDTO = QueryUtils
                .getRecordByShortName(EntityNameConstants.FIELDFORMAT, "COMMENT_LIST");
        Integer wsFieldFormatId = copyFieldFormatToWorkspace(fieldFormatDTO, workspaceId);
        reassignDefaultFieldFormat(workspaceId, fieldFormatDTO.getId(), wsFieldFormatId);
    }

    /**
     * Процедура создания таблицы входящих сообщений в рабочем пространстве.
     * Копирование таблицы из системного рабочего пространства и её активация.
     *
     * @param workspaceId Идентификатор рабочего пространства, в котором должна
     *                    быть создана таблица входящих сообщений
     */
    public static void createWorkspaceEmailInTable(Integer workspaceId) {
        String tableName = EntityNameConstants.EMAIL_IN_NAME;
        // The email type id is taken from the system workspace cache, and the type is then cloned
        // into the target workspace.
        Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, tableName);
        CopyUtils.cloneEntityType(entityTypeId, workspaceId);
        EntityTypeUtils.activateEntityTypesByQuery(
                "workspaceId=" + workspaceId + " and tableName='" + tableName + "'"
        );
    }

    /**
     * Процедура создания таблицы исходящих сообщений в рабочем пространстве.
     * Копирование таблицы из системного рабочего пространства и её активация.
     *
     * @param workspaceId Идентификатор рабочего пространства, в котором должна
     *                    быть создана таблица исходящих сообщений
     */
    public static void createWorkspaceEmailOutTable(Integer workspaceId) {
        String tableName = "EmailOut";
        Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, tableName);
        CopyUtils.cloneEntityType(entityTypeId, workspaceId);
        EntityTypeUtils.activateEntityTypesByQuery(
                "workspaceId=" + workspaceId + " and tableName='" + tableName + "'"
        );
    }

    /**
     * Метод для копирования форматов ссылок из системного рабочего пространства в
     * рабочее пространство
     *
     * @param fieldFormatDTO       - DTO формата поля из системного рабочего пространства
     * @param destinationWorkspace - идентификатор целевого рабочего пространства
     * @return - идентификатора нового формата поля
     */
    private static Integer copyFieldFormatToWorkspace(EntityDTO fieldFormatDTO, Integer destinationWorkspace) {
        // The copy gets the workspace id as a suffix in its display name, for example "History (ws
        // 7)" for workspace 7, so it can be told apart from the system format.
        EntityDTO wsFieldFormatDTO = fieldFormatDTO.clone();
        wsFieldFormatDTO.set(
                FieldNameConstants.DISPLAY_NAME,
                fieldFormatDTO.getAsString(FieldNameConstants.DISPLAY_NAME) + " (ws " + destinationWorkspace + ")"
        );
        wsFieldFormatDTO.set(FieldNameConstants.WORKSPACE_ID, destinationWorkspace);
        DatabaseUtils.directInsert(wsFieldFormatDTO);
        // The new id is read after directInsert, which sets it on the DTO.
        return wsFieldFormatDTO.getId();
    }

    /**
     * Метод для переопределения значения формата поля типа сущность из
     * системного в рабочее пространство.
     *
     * @param workspaceId         Рабочее пространство, в котором ищутся записи
     * @param fromFieldFormatId   Идентификатор формата поля для поиска записей на
     *                            переопределение
     * @param destFormatFormatId Идентификатор формата поля, на который переписывается
     *                            значение в найденных записях.
     */
    private static void reassignDefaultFieldFormat(Integer workspaceId, Integer fromFieldFormatId, Integer destFormatFormatId) {
        // Only fields of this workspace that use the system format are repointed. Both the field
        // format and the search format are set to the new id, whatever the search format was
        // before.
        List<EntityDTO> historyEntityFields = QueryUtils.select()
                .from(EntityNameConstants.ENTITYFIELD)
                .where("workspaceId=:_ws_id and fieldFormatId=:_ff_id")
                .bind("_ws_id", workspaceId)
                .bind("_ff_id", fromFieldFormatId)
                .getRecordList();
        for (EntityDTO historyEntityField : historyEntityFields) {
            historyEntityField.set(
                    "fieldFormatId",
                    destFormatFormatId
            );
            historyEntityField.set(
                    "searchFieldFormatId",
                    destFormatFormatId
            );
            DatabaseUtils.directUpdate(historyEntityField);
        }
    }
}

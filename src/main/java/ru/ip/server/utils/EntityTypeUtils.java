package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;

/**
 * Static helpers for entity type metadata: activation, field and key generation, SQL naming, and
 * renaming. Most methods read or write the ENTITYTYPE and ENTITYFIELD records and the workspace
 * schema.
 */
public class EntityTypeUtils {

    private static final Log log = Log.getLogger(EntityTypeUtils.class.getName());

    /**
     * Регулярное выражение для недопустимых символов SQL имен
     */
    public static final String SQL_NAME_REGEX = "[^a-zA-Z0-9_]";
    /**
     * Префикс для системных таблиц
     */
    public static final String SYSTEM_TABLE_NAME_PREFIX = CommonUtils.toSystemCase("sys_");
    /**
     * Префикс для шаблонов таблиц
     */
    public static final String TEMPLATE_TABLE_NAME_PREFIX = CommonUtils.toSystemCase("cmn_");
    /**
     * Суффикс для SQL основной таблицы
     */
    private final static String TABLE_MAIN_SUFFIX = "b0";
    /**
     * Суффикс для SQL таблицы атрибутов
     */
    private final static String TABLE_ATTR_SUFFIX = "b1";
    /**
     * Display name для первичного ключа таблицы
     */
    private final static String PK_DISPLAY_NAME = "ID";
    /**
     * Идентификатор базового предмета данных
     */
    public final static Integer BASE_DATA_ET_ID = 26;
    /**
     * Идентификатор базового справочника
     */
    public final static Integer BASE_REFERENCE_ET_ID = 27;
    /**
     * Идентификатор базового системного справочника
     */
    public final static Integer BASE_SYSTEM_ET_ID = 28;

    /**
     * Максимальная длина системного SQL имени таблицы (для PostgeSQL)
     */
    public final static Integer MAX_SQL_TABLE_NAME_LNG = 63;

    /**
     * Максимальная длина системного SQL имени поля (для PostgeSQL)
     */
    public final static Integer MAX_SQL_FIELD_NAME_LNG = 63;

    /**
     * Список системных полей для хранения количества каждого из типов полей (из SystemDataType)
     */
    public static final List<String> COUNT_FIELD_NAMES;

    static {
        // One count field per SystemDataType, read by getTypeCount. The list is wrapped as
        // unmodifiable, so it cannot change at run time.
        List<String> countFieldNames = new ArrayList<>();
        countFieldNames.add(CommonUtils.toSystemCase("FCOUNTINTEGER"));
        countFieldNames.add(CommonUtils.toSystemCase("FCOUNTDOUBLE"));
        countFieldNames.add(CommonUtils.toSystemCase("FCOUNTBOOLEAN"));
        countFieldNames.add(CommonUtils.toSystemCase("FCOUNTSTRING"));
        countFieldNames.add(CommonUtils.toSystemCase("FCOUNTTEXT"));
        countFieldNames.add(CommonUtils.toSystemCase("FCOUNTDATETIME"));
        countFieldNames.add(CommonUtils.toSystemCase("FCOUNTDATE"));
        countFieldNames.add(CommonUtils.toSystemCase("FCOUNTTIME"));
        COUNT_FIELD_NAMES = Collections.unmodifiableList(countFieldNames);
    }

    /**
     * Класс полностью статический
     */
    private EntityTypeUtils() {
    }

    /**
     * Вернуть описание по умолчанию для отображения предметов данных указанного класса
     **/
    public static Optional<DisplayDescription> getDefaultDisplayDescriptionOfEntityType(Object idOrNameEntityType, ViewType viewType) {
        // Any failure, an unknown type included, yields an empty Optional rather than an
        // exception.
        try {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(idOrNameEntityType);
            return Optional.ofNullable(SystemUtils.getDisplaySettingsIdByEntityTypeId(eDescription.getEntityTypeId(), viewType))
                    .map(id -> (CacheManager.getInstance().getDisplayDescription(id)));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Активировать предмет данных<br><br>
     * <ol>
     * Выполняемые операции:
     * <li>создание системных таблиц (для источника данных типа TABLE)</li>
     * <li>добавление связи с историей (если включен аудит)</li>
     * <li>копирование кнопок, правил и нотификаций базового предмета данных</li>
     * <li>создание формата поля, выдача доступа и создание настроек отображения</li>
     * <li>перезагрузка фабрики сессий рабочей области</li>
     * </ol>
     *
     * @see EntityNameConstants#ENTITYFIELD
     * @see EntityNameConstants#ENTITYTYPE
     */
    public static void activateEntityType(EntityDTO entityType) {
        // An inactive or abstract type is left untouched. No tables, access rights or display
        // settings are created for it.
        if (!entityType.isActive()) {
            return;
        }

        Integer entityTypeId = entityType.getId();
        String tableName = entityType.getAsString("tableName");

        if (entityType.getAsBooleanNullSub("isAbstract", false)) {
            log.info("activateEntityType: Table " + tableName + " (" + entityTypeId + ") is abstract. Skip activation.");
            return;
        }

        ExecutionTimer et = new ExecutionTimer(EntityTypeUtils.class, "activateEntityType " + tableName + " (" + entityTypeId + ")");

        // получаем тип источника данных
        SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));

        // An unknown source type is only logged. The remaining steps, such as access grants and
        // display settings, still run for it.
        if (dsType == SourceType.TABLE) {
            activateTableDataSource(entityType);
        } else if (dsType == SourceType.QUERY) {
            activateQueryDataSource(entityType);
        } else {
            log.warn("activateEntityType: Unknown dataSourceType '" + dsType
                    + "'");
        }

        // добавлены связи с историей, основанная на аудите - если аудит включен
        if (entityType.getAsBooleanNullSub("isAuditOn", false)) {
            // addHistoryLink checks for an existing relatedHistoryList field, so repeated
            // activations do not add it twice.
            addHistoryLink(entityTypeId);
        }

        // копирование кнопок, правил и нотификаций
        Integer baseEntityTypeId = entityType.getAsInteger("baseEntityTypeId");
        // Buttons, rules and notifications are copied only when a base type is set. copyEntityType
        // sets the base to the source type, so a copy inherits these from its source on
        // activation.
        if (baseEntityTypeId != null) {
            // кнопки таблицы
            ButtonUtils.copyEntityButtonList(baseEntityTypeId, entityTypeId);
            // Скопировать правила для этого класса на основании правил базового
            RuleUtils.copyRuleList(baseEntityTypeId, entityTypeId);
            // Скопировать нотификации
            NotificationUtils.copyNotificationList(baseEntityTypeId, entityTypeId);
        }

        // создаем формат поля для внешнего ключа таблицы
        FieldFormatUtils.createLookupFieldFormat(entityType);

        // Дать всем пользователям (администраторам) полный доступ к таблице/справочнику
        AccessUtils.grantFullAccess(entityTypeId, AccessObjectType.ACCESS_GROUP, AccessGroup.ADMINISTRATORS_GROUP_ID);
        // Both the administrators group and the all-users group receive full access to every
        // activated type.
        AccessUtils.grantFullAccess(entityTypeId, AccessObjectType.ACCESS_GROUP, AccessGroup.ALL_USERS_GROUP_ID);

        // создание базовых настроек отображения
        DisplayUtils.createDefaultDisplaySettings(entityType);

        // перезагружаем фабрику сессий рабочей области
        HibernateUtil.reloadSessionFactory(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        et.stop();
    }

    /**
     * Метод для активации предметов данных по условию.<br>
     * Последовательно выполняет активацию всех неактивных
     * предметов данных, под условие попадает.
     * Исключение - не активируются предметы данных, помеченные как "базовый справочник / предмет данных". <br>
     * Если необходимо продолжить цепочку активаций предметов данных после ошибки -
     * необходимо вызвать activateEntityTypesByQuery(query, true)
     * @param query - условие выборки
     */
    public static void activateEntityTypesByQuery(String query) {
        activateEntityTypesByQuery(query, false);
    }

    /**
     * Метод для активации предметов данных по условию.<br>
     * Последовательно выполняет активацию всех неактивных
     * предметов данных, под условие попадает.
     * Исключение - не активируются предметы данных, помеченные как "базовый справочник / предмет данных".
     *
     * @param query - условие выборки
     * @param skipExceptions - признак продолжения активации после возникновения исключения
     */
    public static void activateEntityTypesByQuery(String query, Boolean skipExceptions) {
        // The caller's condition is wrapped in parentheses so that an OR inside it cannot bypass
        // the isActive=0 filter. Ids 26, 27 and 28 are BASE_DATA_ET_ID, BASE_REFERENCE_ET_ID and
        // BASE_SYSTEM_ET_ID.
        List<EntityDTO> entityTypeList = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("(isActive=0 and entityTypeId not in (26, 27, 28)) and (" + query + ")")
                .getRecordList();
        for (EntityDTO entityType : entityTypeList) {
            try {
                log.info("----- Активация таблицы: " + entityType.getAsString("tableName") + "(" + entityType.getKeyValue() + ")");
                // Activation is requested by flipping isActive and saving the record. The three
                // context flags are set only around doUpdate and are reset to false after it
                // returns.
                entityType.set("isActive", true);
                ContextUtils.setEnvironmentVar("__is_workspace_deploying", true);
                ContextUtils.setEnvironmentVar("skipEntityValidation", true);
                ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", true);
                entityType.doUpdate();
                ContextUtils.setEnvironmentVar("__is_workspace_deploying", false);
                ContextUtils.setEnvironmentVar("skipEntityValidation", false);
                ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", false);
            } catch (Exception e) {
                log.error("Ошибка при активации таблицы " + entityType.getAsString("tableName") + "(" + entityType.getKeyValue() + ")", e);
                // A null skipExceptions fails on unboxing when an error occurs. With false, the
                // first failure stops the loop, and types activated earlier in the list stay
                // active.
                if (!skipExceptions) {
                    throw e;
                }
            }
        }
    }

    private static void activateQueryDataSource(EntityDTO entityType) {
        String sqlQuery = entityType.getAsString("dsType");
        if (CommonUtils.isEmpty(sqlQuery)) {
            throw new IllegalArgumentException("Для таблицы с типом 'query' на задан определяющий SQL запрос.");
        }
    }

    private static void activateTableDataSource(EntityDTO entityType) {
        Integer entityTypeId = entityType.getId();

        // Получаем рабочую область
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        // Необходимо создать системные таблицы (основная, атрибутов), если их еще нет в базе
        String sqlTableMain = entityType.getAsString("sqlTableMain");
        String sqlTableAttr = entityType.getAsString("sqlTableAttr");

        // Indexes are created only when at least one table was created in this call. Re-activating
        // a type whose tables already exist leaves its indexes as they are.
        boolean callReconfiguration = false;

        // Проверка на существование таблиц в БД, чтобы определить надо ли их создавать
        Boolean isMainTableExist = DatabaseInfo.checkTableExists(workspace.getShortName(), sqlTableMain);
        Boolean isAttrTableExist = DatabaseInfo.checkTableExists(workspace.getShortName(), sqlTableAttr);
        log.info("activateTableDataSource: sqlTableMain=" + sqlTableMain + ", Exist= " + isMainTableExist
                + "; sqlTableAttr=" + sqlTableAttr + ", Exist=" + isAttrTableExist);

        if (!isMainTableExist) {
            DDLEngine.createTable(entityTypeId, 0);
            callReconfiguration = true;
        } else {
            log.warn("Table with name '" + sqlTableMain + "' already exist in DB or EntityType '"
                    + entityType.getAsString("tableName") + "' have not EntityFields with batch=0");
        }
        // The attribute table is optional: with no sqlTableAttr, only the main table is created.
        if (!CommonUtils.isEmpty(sqlTableAttr) && !isAttrTableExist) {
            DDLEngine.createTable(entityTypeId, 1);
            callReconfiguration = true;
        } else {
            log.warn("Table with name '" + sqlTableAttr + "' already exist in DB or EntityType '"
                    + entityType.getAsString("tableName") + "' have not EntityFields with batch=1");
        }

        // создаем уникальный индекс для краткого условного обозначения и индексы для отображаемого наименования и шага процесса
        if (callReconfiguration) {
            // shortName gets a UNIQUE constraint; the other three fields get plain indexes.
            createConstraintIfNotExists(entityTypeId, ConstraintType.UNIQUE, FieldNameConstants.SHORT_NAME);
            createConstraintIfNotExists(entityTypeId, ConstraintType.INDEX, FieldNameConstants.DISPLAY_NAME);
            createConstraintIfNotExists(entityTypeId, ConstraintType.INDEX, FieldNameConstants.WORKFLOW_STEP_ID);
            createConstraintIfNotExists(entityTypeId, ConstraintType.INDEX, FieldNameConstants.WORKFLOW_STEP_NAME);
        }
    }

    private static void createConstraintIfNotExists(Integer entityTypeId, ConstraintType constraintType, String fieldName) {
        EntityDTO entityFieldDTO = getEntityFieldDTO(entityTypeId, fieldName);
        if (CommonUtils.isEmpty(entityFieldDTO)) {
            log.warn("createConstraintIfNotExists: Field with name " + fieldName + " not found, entityTypeId=" + entityTypeId);
            return;
        }

        // An inactive field aborts the whole activation with an exception. A field that is missing
        // entirely is only logged and skipped.
        if (!entityFieldDTO.isActive()) {
            throw new IllegalArgumentException("Can't create index for inactive field: " + fieldName);
        }

        EntityConstraintUtils.createEntityConstraint(entityTypeId, constraintType, fieldName, false);
    }

    private static EntityDTO getEntityFieldDTO(Integer entityTypeId, String fieldName) {
        // The field name is converted to system case because stored field names are in that form.
        // Passing a name in another case still finds the record.
        return QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=:_et_id and fieldName=:_f_name")
                .bind("_et_id", entityTypeId)
                .bind("_f_name", CommonUtils.toSystemCase(fieldName))
                .getRecord();
    }

    /**
     * Добавляет поле предмета данных
     *
     * @param eField - описание поля предмета данных
     * @return добавленное поле
     * @see EntityNameConstants#ENTITYFIELD
     */
    public static EntityDTO addEntityField(EntityDTO eField) {
        // The record is inserted as it is and returned, so the caller can read the key assigned on
        // insert.
        eField.doInsert();
        return eField;
    }

    /**
     * Добавляет стандартный набор полей для предметов данных
     *
     * @param eType - таблица предмета данных
     * @see EntityNameConstants#ENTITYFIELD
     */
    public static void addEntityTypeFieldList(EntityDTO eType) {
        // A null record is only logged; no fields are created for it.
        if (eType == null) {
            log.warn("EntityType DTO is NULL!");
            return;
        }

        // Создаем первичный ключ для таблицы
        addPrimaryKeyField(eType);

        // The key is created before the base fields are copied. copyFieldList skips the base key,
        // so the new type ends up with exactly one key field.
        Integer baseEntityTypeId = eType.getAsInteger("baseEntityTypeId");
        if (baseEntityTypeId != null) {
            // Скопировать поля с базового
            copyFieldList(baseEntityTypeId, eType.getId());
        }
    }

    /**
     * Добавляет связи событий по истории
     *
     * @param entityTypeId предмета данных
     * @see EntityNameConstants#ENTITYFIELD
     */
    private static void addHistoryLink(Integer entityTypeId) {
        EntityDTO entityFieldDTO = getEntityFieldDTO(entityTypeId, "relatedHistoryList");

        // The history field is virtual and gets no SQL column. It is inserted only once per entity
        // type.
        if (CommonUtils.isEmpty(entityFieldDTO)) {
            // добавляем поле генерации списка по истории аудита
            EntityDTO historyField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
            historyField.set("entityTypeId", entityTypeId);
            historyField.set("fieldName", "relatedHistoryList");
            historyField.set(FieldNameConstants.DISPLAY_NAME, LocalizationUtils.getHistoryFieldName());
            historyField.set("defaultGroup", LocalizationUtils.getDetailsHistorySectionName());
            historyField.set("isVirtual", true);
            historyField.set("isSearchable", false); // отображение в списке не имеет смысла
            historyField.set("fieldFormatId", FieldFormat.DEFAULT_HISTORY);
            historyField.doInsert();
        } else {
            log.info("relatedHistoryList already exists for " + entityTypeId);
        }
    }

    /**
     * Создает в таблице поле первичного ключа
     *
     * @param eType - запись таблицы предмета данных
     * @see EntityNameConstants#ENTITYFIELD
     */
    public static void addPrimaryKeyField(EntityDTO eType) {
        // получаем тип источника данных
        SourceType dsType = SourceType.fromString(eType.getAsString("dsType"));

        // A query-based type gets no generated primary key; its key comes from pkFieldName in the
        // query result.
        if (dsType == SourceType.QUERY) {
            return; // таблица формируемая через запрос не получает первичный ключ по-умолчанию
        }

        // создаем первичный ключ для таблицы
        Integer entityTypeId = eType.getKeyValue();
        String tableName = eType.getAsString("tableName");
        EntityDTO pkField = new EntityDTO(EntityNameConstants.ENTITYFIELD);

        // формируем наименование поля
        String keyFieldName = CommonUtils.emptySub(eType.getAsString("pkFieldName"), genKeyFieldName(tableName));

        pkField.set("entityTypeId", entityTypeId);
        pkField.set("fieldName", keyFieldName);
        pkField.set(FieldNameConstants.DISPLAY_NAME, PK_DISPLAY_NAME);
        pkField.set("fieldType", SystemDataType.INTEGER.getDataType());
        pkField.set("fieldFormatId", FieldFormat.INTEGER);
        pkField.set("sqlFieldName", genKeySqlFieldName(tableName));
        // The key always lives in batch 0, the main table, so getNextBatchNumber never returns 0
        // for a type that already has a key.
        pkField.set("sqlBatch", 0); // основная таблица
        pkField.set("isIndexed", true);
        pkField.set("isArray", false);
        pkField.set("isVisible", false);
        pkField.set("isVirtual", false);
        pkField.set("isSearchable", true);
        pkField.set("isReadOnly", true);

        pkField.doInsert();
    }

    /**
     * добавляем системное поле в SQL таблицу, если его там еще нет.
     * @param entityField поле предмета данных
     * @param entityType таблица предмета данных (если пусто - загружается по полю)
     * @param workspace рабочая область (если null - берется из кэша)
     */
    public static void alterSystemTableAddField(EntityDTO entityField, EntityDTO entityType, Workspace workspace) {

        // Inactive, virtual and array fields never get a column of their own here. For those the
        // method returns without doing anything.
        if (CommonUtils.isEmpty(entityField)
                || !entityField.isActive()
                || entityField.getAsBooleanNullSub("isVirtual", false)
                || entityField.getAsBooleanNullSub("isArray", false)) {
            return;
        }

        if (CommonUtils.isEmpty(entityType)) {
            entityType = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
            .whereId(entityField.getAsInteger("entityTypeId")).getRecord();
        }

        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with ID " + entityField.getAsInteger("entityTypeId") + " not found");
        }

        String sqlTableName = entityField.getAsString("sqlTableName");
        String sqlFieldName = entityField.getAsString("sqlFieldName");
        // A field without sqlTableName or sqlFieldName has no physical column to add, so the
        // method returns silently.
        if (sqlTableName == null || sqlFieldName == null) {
            return;
        }

        SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));
        String fieldName = entityField.getAsString("fieldName");

        // Only system fields are added: either every field of a type based on BASE_SYSTEM_ET_ID,
        // or fields with reserved names such as shortName or isActive.
        if (!entityType.isActive()
                || dsType != SourceType.TABLE
                || !isSystemField(entityType.getAsInteger("baseEntityTypeId"), fieldName)) {
            return;
        }

        if (workspace == null) {
            workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }

        if (workspace == null) {
            throw new IllegalArgumentException("Workspace with ID " + entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID) + " not found");
        }

        String schemaName = workspace.getShortName();
        SystemDataType fieldType = SystemDataType.fromString(entityField.getAsString("fieldType"));

        // Nothing is added while the SQL table is absent, and an existing column is never altered.
        if (DatabaseInfo.checkTableExists(schemaName, sqlTableName)) {
            if (!DatabaseInfo.checkTableFieldExists(schemaName, sqlTableName, sqlFieldName)) {
                DDLEngine.createTableField(workspace, sqlTableName, sqlFieldName, fieldType);
                // A newly added shortName column is filled for existing rows right away, since the
                // column starts out empty for every row already in the table.
                if (FieldNameConstants.SHORT_NAME.equalsIgnoreCase(fieldName)) {
                    DDLEngine.setShortNameValues(workspace, sqlTableName, sqlFieldName);
                }
            }
        }
    }

    /**
     * Creates an inactive copy of an entity type record under a new table name. When the source id
     * does not exist, nothing is inserted and no error is raised.
     */
    public static void copyEntityType(Integer fromEntityTypeId, String newTableName, String newDisplayName) {
        if (fromEntityTypeId == null) {
            throw new IllegalArgumentException("fromEntityTypeId is NULL.");
        }
        // The duplicate check compares the table name exactly as given, with no case conversion.
        if (QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("TABLENAME=:_t_name")
                .bind("_t_name", newTableName)
                .getCount() > 0) {
            throw new IllegalArgumentException("entityType with tableName='" + newTableName + "' already exists.");
        }

        EntityDTO templateEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, fromEntityTypeId);
        if (!templateEntityType.isEmpty()) {
            if (newDisplayName == null || newDisplayName.isEmpty()) {

                // A default display name is built from both names, for example "orders2 (Копия
                // Orders)".
                newDisplayName = newTableName + " (Копия " + templateEntityType.getAsString("DISPLAYNAME") + ")";
            }

            templateEntityType.set("TABLENAME", newTableName);
            templateEntityType.set("DISPLAYNAME", newDisplayName);
            templateEntityType.set("ISACTIVE", false);

            // Сброс не уникальных данных
            templateEntityType.set("PKFIELDNAME", null);
            templateEntityType.set("SQLTABLEMAIN", null);
            templateEntityType.set("SQLTABLEATTR", null);

            // The copy is linked to its source as its base. Activation then copies the source's
            // buttons, rules and notifications into it.
            templateEntityType.set("baseEntityTypeId", fromEntityTypeId);
            templateEntityType.doInsert();
        }
    }

    /**
     * Copies every active field of the source type except its primary key. The target already has
     * its own key from addPrimaryKeyField.
     */
    public static void copyFieldList(Integer fromEntityTypeId, Integer toEntityTypeId) {

        EntityDTO fromEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, fromEntityTypeId);
        List<EntityDTO> fromFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=" + fromEntityTypeId + " and isActive=1 and fieldName<>'"
                        + fromEntityType.getAsString("pkFieldName") + "'")
                .getRecordList();

        for (EntityDTO eField : fromFieldList) {
            // The clone keeps sqlFieldName, sqlBatch and the other column mapping of the source
            // field.
            EntityDTO newField = eField.clone();
            translateSectionNames(newField);
            newField.set("entityTypeId", toEntityTypeId);
            newField.doInsert();
            // добавляем запись для копирования
            CopyLogUtils.addCopyLog(eField.getEntityTypeId(), newField.getKeyValue(), newField.getKeyValue(), newField.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
    }

    /**
     * Приведение наименования секций в деталях карточки к стандартизованному
     *
     * @param entityFieldDTO - запись поля к чьей секции нужно добавить локализацию
     */
    public static void translateSectionNames(EntityDTO entityFieldDTO) {
        if (LocalizationUtils.isOverviewSection(entityFieldDTO.getAsString("defaultGroup"))) {
            entityFieldDTO.set("defaultGroup", LocalizationUtils.getDetailsOverviewSectionName());
        } else if (LocalizationUtils.isHistorySection(entityFieldDTO.getAsString("defaultGroup"))) {
            entityFieldDTO.set("defaultGroup", LocalizationUtils.getDetailsHistorySectionName());
        }
    }

    /**
     * Сформировать наименование поля первичного ключа <br>
     *
     * @param tableName - наименование таблицы
     * @return наименование первичного ключа<br><br>
     */
    public static String genKeyFieldName(String tableName) {
        String fieldName = "Id";

        // A null table name yields just "Id". Otherwise the table name is prefixed, so
        // "order-items" becomes "order-itemsId" before the SQL_NAME_REGEX clean-up and case
        // conversion.
        if (tableName != null) {
            fieldName = tableName + fieldName;
        }

        fieldName = normalizeFieldName(fieldName);

        return CommonUtils.toSystemCase(fieldName);
    }

    /**
     * Сформировать системное имя поля первичного ключа  <br>
     *
     * @param tableName - наименования таблицы
     * @return наименование первичного ключа<br><br>
     */
    private static String genKeySqlFieldName(String tableName) {
        // A null table name gives a null SQL key name. addPrimaryKeyField stores that value as
        // sqlFieldName.
        if (tableName != null) {
            String pkSqlFieldName = tableName + "_Id";
            // A key column name over 63 characters falls back to plain "ID" rather than being
            // shortened. For example, "orders" gives "orders_Id" in system case, while a
            // 61-character table name gives "ID".
            if (pkSqlFieldName.length() > MAX_SQL_FIELD_NAME_LNG) {
                pkSqlFieldName = "ID";
            }
            return CommonUtils.toSystemCase(pkSqlFieldName);
        }

        return null;
    }

    /**
     * Сформировать системное имя SQL поля<br>
     *
     * @param sysDataType тип системного поля
     * @param fieldNumber номер поля
     * @return системное имя SQL поля<br><br>
     */
    public static String genSqlFieldName(SystemDataType sysDataType, Integer fieldNumber) {
        return CommonUtils.toSystemCase(sysDataType.getDataType() + "_" + fieldNumber);
    }

    /**
     * Сформировать системное имя таблицы предмета данных<br>
     *
     * @param schemaName - имя схемы рабочей области
     * @param tableName - наименование таблицы
     * @param batch     - номер системного блока, (0 = данные, 1 = атрибуты)
     * @return системное имя таблицы<br><br>
     */
    public static String genSqlTableName(String schemaName, String tableName, Integer batch) {
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalArgumentException("tableName is NULL.");
        }

        // формируем наименование системной таблицы
        StringBuilder sb = new StringBuilder();
        sb.append(tableName).append("_");
        // Only batch 0 maps to the main suffix. Any other value, for example 1 or 5, gets the
        // attribute suffix "b1". A null batch fails on unboxing.
        if (batch == 0) {
            sb.append(TABLE_MAIN_SUFFIX);
        } else {
            sb.append(TABLE_ATTR_SUFFIX);
        }

        // The candidate counter appends a bare digit to the normalized name. For "orders" and
        // batch 0 the candidates are "orders_b0", "orders_b01", "orders_b02" and so on. Suffixes 1
        // to 20 are tried; on reaching 21 the method throws without checking that name.
        int cnt = 0;
        String normalizedSqlTableName = normalizeSqlTableName(sb.toString());
        String sqlTableNameCandidate = normalizedSqlTableName;
        while (DatabaseInfo.checkTableExists(schemaName, sqlTableNameCandidate)) {
            cnt++;
            sqlTableNameCandidate = normalizedSqlTableName + cnt;
            // Предохраняет от вечного цикла
            if (cnt > 20) {
                throw new IllegalArgumentException("Where are more than " + cnt + " table exists with name "
                        + normalizedSqlTableName + ". Try something new :)");
            }
        }
        return CommonUtils.toSystemCase(sqlTableNameCandidate);
    }

    /**
     * Вернуть список отображаемых имен полей
     *
     * @param eDescription - запись таблицы отображаемого предмета данных
     * @param fieldNames   - список имен полей в системном формате
     * @return список отображаемых имен полей
     * @see #getCaptionList(EntityDescription, List, Boolean)
     */
    public static List<String> getCaptionList(EntityDescription eDescription, List<String> fieldNames) {
        return getCaptionList(eDescription, fieldNames, false);
    }

    /**
     * Вернуть расширенный список отображаемых имен
     * Пример: '[отображаемое поле] ([системное поле])'
     *
     * @param eDescription  - запись таблицы отображаемого предмета данных
     * @param fieldNames    - список имен полей в системном формате
     * @param keepFieldName - если true, добавляет к наименованию поля - системное имя
     * @return список расширенных отображаемых имен
     */
    public static List<String> getCaptionList(EntityDescription eDescription, List<String> fieldNames,
                                              Boolean keepFieldName) {
        // A null keepFieldName is treated as false.
        keepFieldName = CommonUtils.nullSub(keepFieldName, false);
        List<String> captionList = new ArrayList<>();

        // Unknown field names are returned as they are. The result therefore always has the same
        // size and order as fieldNames; a null list fails.
        for (String fieldName : fieldNames) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField != null) {
                if (keepFieldName) {
                    captionList.add(eField.getDisplayName() + " (" + eField.getFieldName() + ")");
                } else {
                    captionList.add(eField.getDisplayName());
                }
            } else {
                log.warn("Field '" + fieldName + "' not found.");
                captionList.add(fieldName);
            }
        }

        return captionList;
    }

    /**
     * Получить заголовок поля, отображаемое для пользователя
     *
     * @param tableName имя таблицы
     * @param fieldName имя поля
     * @return заголовок поля
     */
    public static String getFieldCaption(String tableName, String fieldName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        EntityField entityField = entityDescription.getEntityField(fieldName);
        // Returns null when the field is not part of the description.
        if (entityField != null) {
            return entityField.getDisplayName();
        }
        return null;
    }

    /**
     * Вернуть идентификатор предмета данных или еще
     * любого другого справочника по имени таблицы
     */
    public static Integer getEntityTypeIdByTableName(String tableName) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        // Returns null when the cache holds no description for this table name.
        if (eDescription != null) {
            return eDescription.getEntityTypeId();
        }
        return null;
    }

    /**
     * Возвращает список имен полей, доступных для выгрузки<br>
     * Выбираются активные невиртуальные поля, кроме полей создания и изменения записи,
     * в порядке идентификаторов полей.
     *
     * @param entityTypeId - идентификатор таблицы предмета данных
     * @return поля, доступные для выгрузки
     * @see EntityNameConstants#ENTITYFIELD
     */
    public static List<String> getExportFieldNames(Integer entityTypeId) {
        // Creation and update audit fields are always excluded. Field order follows entityFieldId,
        // which is the order the fields were created in.
        return QueryUtils.select("fieldName")
                .from(EntityNameConstants.ENTITYFIELD)
                .where("isActive=1 and isVirtual=0 and "
                        + "entityTypeId=" + entityTypeId + " and "
                        + "not " + SQLUtils.in("fieldName", Arrays.asList(FieldNameConstants.CREATED_BY_ID,
                        FieldNameConstants.CREATED_TIME, FieldNameConstants.UPDATED_BY_ID, FieldNameConstants.UPDATED_TIME), String.class))
                .orderBy("entityFieldId")
                .getStringList();
    }

    /**
     * Определить следующий номер системного блока, можно использовать для нового поля таблицы<br><br>
     * <em>Номер системного блока: 0 = данные, 1 = атрибуты</em>
     *
     * @param entityTypeId - идентификатор таблицы предмета данных
     * @return номер первого свободного системного блока (0-9) или 10, если все заняты
     */
    public static Integer getNextBatchNumber(Integer entityTypeId) {
        String baseQuery = "entityTypeId=" + entityTypeId;

        // Only batches 0 to 9 are checked. The value 10 means every one of them already holds a
        // field of this type.
        for (int i = 0; i < 10; i++) {
            if (!QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, baseQuery + " and sqlBatch=" + i)) {
                return i;
            }
        }

        return 10;
    }

    /**
     * Построить SQL привязку для нового поля
     *
     * @param entityTypeId  - идентификатор таблицы предмета данных
     * @param sdp           - режим типа данных
     * @param isIndexed     - признак индексируемого поля (поиск начинается с основного блока)
     * @param maxTypeCount  - максимальное количество полей данного типа в каждом блоке
     * @return пару значений - номер системного блока, номер системного поля
     * @see #getNextBatchNumber(Integer)
     */
    public static Pair<Integer, Integer> getSqlMapping(Integer entityTypeId,
                                                       SystemDataType sdp, Boolean isIndexed,
                                                       Integer maxTypeCount) {

        // A count of zero means the entity type reserves no columns of this type. getTypeCount
        // returns 0 for a missing FCOUNT value, so such types fail here.
        if (maxTypeCount == null || maxTypeCount == 0) {
            throw new IllegalArgumentException("Таблица entityTypeId=" + entityTypeId
                    + " не предусматривает полей типа " + sdp.getDataType());
        }

        // Non-indexed fields never land in batch 0, the main table. Only an indexed field may
        // start its search there. A null isIndexed fails on unboxing.
        int startBatchNumber = (isIndexed ? 0 : 1);

        for (Integer bNumber = startBatchNumber; bNumber < 10; bNumber++) {
            String sb = "entityTypeId=" + entityTypeId + " and isVirtual=0 and sqlFieldName like '"
                    + sdp.getDataType() + "%' and "
                    + "sqlBatch=" + bNumber;

            List<String> sqlFieldNames = QueryUtils.select("sqlFieldName").from(
                    EntityNameConstants.ENTITYFIELD).where(sb).orderBy("sqlBatch").getStringList();
            // The names read from the table are converted to system case because genSqlFieldName
            // returns system case. Without the conversion, contains() would miss stored names
            // written in another case.
            sqlFieldNames = sqlFieldNames.stream().map(CommonUtils::toSystemCase).collect(Collectors.toList());

            // A batch with no field of this type has slot 0 free, so the method returns at once
            // without scanning slots.
            if (CommonUtils.isEmpty(sqlFieldNames)) {
                return Pair.of(bNumber, 0);
            }

            // This returns the first slot missing from the batch. For example, with maxTypeCount 3
            // and a batch already holding <type>_0 and <type>_2, the result is (batch, 1). When
            // all maxTypeCount slots are taken, the search moves to the next batch.
            for (Integer fNumber = 0; fNumber < maxTypeCount; fNumber++) {
                String sqlFieldName = genSqlFieldName(sdp, fNumber);

                if (!sqlFieldNames.contains(sqlFieldName)) {
                    return Pair.of(bNumber, fNumber);
                }

            }
        }

        throw new UnsupportedOperationException("Для таблицы entityTypeId=" + entityTypeId + " создано максимальное кол-во полей "
                + "типа " + sdp.getDataType() + " 10 * maxTypeCount (= " + maxTypeCount + ") = " + (maxTypeCount * 10));
    }

    /**
     * Определить является ли предмет данных системным (BASE_SYSTEM_ET_ID)
     *
     * @param baseEntityTypeId - базовый класс предмета данных
     * @return true - является системным предметом данных
     * @see #BASE_SYSTEM_ET_ID
     */
    public static Boolean isSystemEntityType(Integer baseEntityTypeId) {
        return BASE_SYSTEM_ET_ID.equals(baseEntityTypeId);
    }

    /**
     * Определить является ли данное поле системным
     *
     * @param baseEntityTypeId - базовый класс таблицы
     * @param fieldName        - наименование поля
     * @return true - является системным
     * @see #isSystemEntityType(Integer)
     * @see #isSystemReservedFieldName(String)
     */
    public static Boolean isSystemField(Integer baseEntityTypeId, String fieldName) {
        return isSystemEntityType(baseEntityTypeId) || isSystemReservedFieldName(fieldName);
    }

    /**
     * Проверка наименования поля на соответствие системным зарезервированным словам
     *
     * @param fieldName - проверяемое значение
     * @return true = наименование соответствует системным
     * @see #getSystemReservedFieldNames()
     * @see #isSystemField(Integer, String)
     */
    public static Boolean isSystemReservedFieldName(String fieldName) {
        // The lookup compares in system case, so "isactive" and "IsActive" both count as reserved.
        return getSystemReservedFieldNames().contains(CommonUtils.toSystemCase(fieldName));
    }

    /**
     * Возвращает список системных зарезервированных полей
     *
     * @return список системных зарезервированных полей в системном виде
     * @see #isSystemReservedFieldName(String)
     */
    public static List<String> getSystemReservedFieldNames() {
        // A new list is built on every call, so a caller may change it without affecting other
        // callers.
        List<String> systemFieldNames = new ArrayList<>();
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.IS_ACTIVE));
        systemFieldNames.add(CommonUtils.toSystemCase("isBaseLogic"));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.CREATED_BY_ID));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.CREATED_TIME));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.UPDATED_BY_ID));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.UPDATED_TIME));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.SHORT_NAME));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.DISPLAY_NAME));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.WORKSPACE_ID));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.WORKFLOW_ID));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.WORKFLOW_STEP_ID));
        systemFieldNames.add(CommonUtils.toSystemCase(FieldNameConstants.WORKFLOW_STEP_NAME));
        return systemFieldNames;
    }

    /**
     * Получить количество полей указанного типа из записи таблицы предмета данных
     *
     * @param eType - запись таблицы предмета данных
     * @param sdp   - тип данных
     * @return количество полей указанного типа<br><br>
     * <pre>
     * количество полей хранится в записи таблицы предмета данных
     * поля: fcountinteger, fcountstring...
     * </pre>
     */
    public static Integer getTypeCount(EntityDTO eType, SystemDataType sdp) {
        // A missing count and an unlisted data type both give 0. getSqlMapping treats 0 as "no
        // columns of this type".
        if (SystemDataType.INTEGER == sdp) {
            return CommonUtils.nullSub(eType.getAsInteger("FCOUNTINTEGER"), 0);
        } else if (SystemDataType.DOUBLE == sdp) {
            return CommonUtils.nullSub(eType.getAsInteger("FCOUNTDOUBLE"), 0);
        } else if (SystemDataType.BOOLEAN == sdp) {
            return CommonUtils.nullSub(eType.getAsInteger("FCOUNTBOOLEAN"), 0);
        } else if (SystemDataType.STRING == sdp) {
            return CommonUtils.nullSub(eType.getAsInteger("FCOUNTSTRING"), 0);
        } else if (SystemDataType.TEXT == sdp) {
            return CommonUtils.nullSub(eType.getAsInteger("FCOUNTTEXT"), 0);
        } else if (SystemDataType.DATETIME == sdp) {
            return CommonUtils.nullSub(eType.getAsInteger("FCOUNTDATETIME"), 0);
        } else if (SystemDataType.DATE == sdp) {
            return CommonUtils.nullSub(eType.getAsInteger("FCOUNTDATE"), 0);
        } else if (SystemDataType.TIME == sdp) {
            return CommonUtils.nullSub(eType.getAsInteger("FCOUNTTIME"), 0);
        }
        return 0;
    }

    /**
     * Преобразовать строку, в строку допустимую для системных имен
     *
     * @param fieldName - входная строка
     * @return модифицированная строка
     * @see #normalizeSqlFieldName(String)
     * @see #normalizeSqlTableName(String)
     */
    public static String normalizeFieldName(String fieldName) {
        return NamingUtils.removeUnsupportedChars(fieldName, SQL_NAME_REGEX);
    }

    /**
     * Преобразовать строку, в строку, которая может быть SQL (дб/Java) полем
     * <em>Примечание. В случае, если название после преобразования
     * не короче максимально доступной длины, из него будут удалены гласные.</em>
     *
     * @param sqlFieldName - входная строка
     * @return модифицированная SQL строка
     * @throws IllegalArgumentException - при передаче NULL в качестве аргумента
     * @see #normalizeFieldName(String)
     * @see #normalizeSqlTableName(String)
     */
    public static String normalizeSqlFieldName(String sqlFieldName) {
        if (sqlFieldName == null) {
            throw new IllegalArgumentException("Input sqlFieldName is NULL");
        }
        sqlFieldName = NamingUtils.removeUnsupportedChars(sqlFieldName, SQL_NAME_REGEX);

        // A name shorter than 63 characters is kept. At 63 or more, vowels are stripped. The check
        // runs before case conversion, so only lowercase vowels are removed; uppercase vowels
        // stay.
        if (sqlFieldName.length() < MAX_SQL_FIELD_NAME_LNG) {
            return CommonUtils.toSystemCase(sqlFieldName);
        } else {
            return CommonUtils.toSystemCase(removeVowels(sqlFieldName));
        }
    }

    /**
     * Преобразовать строку, в строку, которая может быть SQL (дб/Java) названием таблицы
     * <em>Примечание. В случае, если название после преобразования
     * не короче максимально доступной длины, из него будут удалены гласные.</em>
     *
     * @param sqlTableName - входная строка
     * @return модифицированная SQL строка
     * @throws IllegalArgumentException - при передаче NULL в качестве аргумента
     * @see #normalizeSqlFieldName(String)
     */
    public static String normalizeSqlTableName(String sqlTableName) {
        if (sqlTableName == null) {
            throw new IllegalArgumentException("Input sqlTableName is NULL");
        }
        sqlTableName = NamingUtils.removeUnsupportedChars(sqlTableName, SQL_NAME_REGEX);

        // The same rule applies as for field names: a name of 63 or more characters loses its
        // lowercase vowels after the first character, and shorter names are only case-converted.
        if (sqlTableName.length() < MAX_SQL_TABLE_NAME_LNG) {
            return CommonUtils.toSystemCase(sqlTableName);
        } else {
            return CommonUtils.toSystemCase(removeVowels(sqlTableName));
        }
    }


    /**
     * Removes the lowercase Latin letters a, e, i, o, u and y from every position except the
     * first. For example, "category" becomes "ctgr" and "apple" becomes "appl". A null input gives
     * an empty string.
     */
    public static String removeVowels(String inputWord) {
        StringBuilder sb = new StringBuilder();
        String vowels = "aeiouy";
        //  Проверка на NULL
        if (inputWord != null) {
            //  Цикл для прохода по всем буквам
            for (int i = 0; i < inputWord.length(); i++) {
                //  Получает текущую букву
                char ci = inputWord.charAt(i);
                // The first character is always kept, even when it is a vowel, so the result is
                // never empty for a non-empty input.
                if (i == 0) {
                    // первую букву оставляем вне зависимости от того, гласная она или нет.
                    sb.append(ci);
                } else {
                    //  Проверка буквы, что она не буква из списка
                    if (vowels.indexOf(ci) < 0) {
                        sb.append(ci);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Поиск следующего идентификатора для таблицы в системных таблицах указанным образом
     * @param isSystem - указание поиска для системной таблицы
     * @return следующий идентификатор
     */
    public static Integer getNextEntityTypeId(Boolean isSystem) {
        // A null isSystem fails on unboxing. Non-system ids always come from the maximum id plus
        // one, so gaps are never reused for them.
        if (isSystem) {
            // определение первого свободного идентификатора путем перебора существующих
            List<Integer> etIds = QueryUtils.select()
                    .from(EntityNameConstants.ENTITYTYPE)
                    .where("1=1")
                    .orderBy("entityTypeId")
                    .getIds();

            // This finds the first gap in the id sequence, starting from 1. Ids [1, 2, 4] give 3,
            // and ids [2, 3] give 1. With no gap, for example [1, 2, 3], the loop ends and the
            // maximum-plus-one branch below gives 4.
            for (int i = 0; i < etIds.size(); i++) {
                Integer etId = etIds.get(i);
                if (i + 1 != etId) {
                    return i + 1;
                }
            }
        }

        // иначе - максимальный идентификатор плюс 1
        Integer maxIdValue = CastUtils.getIntegerValue(QueryUtils.selectSql(
                "select max(entitytype_id) from system.ipentitytype").getSingleObject());
        return maxIdValue + 1;
    }

    /**
     * Сформировать краткое обозначение предмета данных
     *
     * @param workspaceId код рабочей области предмета данных
     * @param tableName   системное имя таблицы
     * @return "SYSTEM.[tableName]" для системной рабочей области, иначе случайный UUID
     */
    public static String makeEntityTypeShortName(Integer workspaceId, String tableName) {
        // Only the system workspace gets a readable, repeatable short name, for example
        // "SYSTEM.orders" in system case. Every other call returns a fresh UUID.
        if (Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) {
            return CommonUtils.toSystemCase("SYSTEM" + "." + tableName);
        } else {
            return CommonUtils.getRandomUUIDAsString();
        }
    }

    /**
     * Сформировать краткое обозначение поля предмета данных
     *
     * @param workspaceId код рабочей области предмета данных
     * @param tableName системное имя таблицы
     * @param fieldName имя поля предмета данных
     * @return для полей ENTITYTYPE, ENTITYFIELD, FIELDFORMAT - обозначение таблицы и имя поля, иначе случайный UUID
     */
    public static String makeEntityFieldShortName(Integer workspaceId, String tableName, String fieldName) {
        List<String> coreTableNames = Stream.of("ENTITYTYPE", "ENTITYFIELD", "FIELDFORMAT")
                .map(CommonUtils::toSystemCase)
                .collect(Collectors.toList());
        // For the three core tables the field short name extends the type short name. In the
        // system workspace this gives "SYSTEM.ENTITYTYPE.<field>". In any other workspace it gives
        // a new UUID followed by "." and the field name.
        if (coreTableNames.contains(CommonUtils.toSystemCase(tableName))) {
            return CommonUtils.toSystemCase(makeEntityTypeShortName(workspaceId, tableName) + "." + fieldName);
        } else {
            return CommonUtils.getRandomUUIDAsString();
        }
    }

    /**
     * Добавляет служебные поля для таблицы/справочника если они не обнаружены в sql таблице
     *
     * @param entityType - запись предмета данных
     */
    public static void createSystemTableFieldsIfNotExists(EntityDTO entityType) {
        if (CommonUtils.isEmpty(entityType)) {
            return;
        }

        SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));
        if (!entityType.isActive() || dsType != SourceType.TABLE) {
            return;
        }

        String fieldValidationQuery = "entityTypeId=" + entityType.getId()
                + " and isActive=1 and isVirtual=0 and isArray=0 and sqlFieldName is not NULL";

        // получаем перечень полей для проверки их наличия в таблице
        if (!EntityTypeUtils.isSystemEntityType(entityType.getAsInteger("baseEntityTypeId"))) {
            fieldValidationQuery += " and "
                    + SQLUtils.in("fieldName", EntityTypeUtils.getSystemReservedFieldNames(), String.class);
        }

        Workspace workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        String sqlTableName = entityType.getAsString("sqlTableMain");
        // проверяем наличие таблицы в sql
        if (!DatabaseInfo.checkTableExists(workspace.getShortName(), sqlTableName)) {
            return;
        }

        // Missing columns are collected first and added in one executeCommand call instead of one
        // call per column.
        List<String> alterTableCommands = new ArrayList<>();
        List<EntityDTO> entityFields = QueryUtils.select()
                .from(EntityNameConstants.ENTITYFIELD)
                .where(fieldValidationQuery)
                .getRecordList();


        entityFields.forEach(entityField -> {
            String sqlFieldName = entityField.getAsString("sqlFieldName");
            SystemDataType fieldType = SystemDataType.fromString(entityField.getAsString("fieldType"));

            // для отсутствующих полей формируем команды на создание
            if (!DatabaseInfo.checkTableFieldExists(workspace.getShortName(), sqlTableName, sqlFieldName)) {
                alterTableCommands.add(DDLEngine.generateAddColumnCommand(workspace.getShortName(), sqlTableName, sqlFieldName, fieldType));
            }
        });

        // добавляем отсутствующие поля
        if (!alterTableCommands.isEmpty()) {
            DDLEngine.executeCommand(workspace.getWorkspaceId(), alterTableCommands);
        }

        // обновляем представление связи
        DDLEngine.createOrReplaceView(entityType.getId());
    }

    /**
     * Проверяет, является ли определение определением поля-ссылки
     *
     * @param fieldDefinition - определение поля
     * @return true - определение содержит ссылку "->"
     */
    public static boolean isLinkedFieldDefinition(String fieldDefinition) {
        return fieldDefinition != null && fieldDefinition.contains("->");
    }

    /**
     * Возвращает идентификатор формата поля, на которое указывает определение поля-ссылки
     *
     * @param entityTypeId   - идентификатор текущей таблицы
     * @param linkDefinition - определение поля ссылки
     * @return идентификатор формата конечного поля
     */
    public static Integer getLinkedFieldFormatId(Integer entityTypeId, String linkDefinition) {
        if (linkDefinition == null) {
            throw new IllegalArgumentException("linkDefinition is null");
        }
        EntityDTO entityField;
        // если в определении нет "->", то берем формат самого поля
        if (!linkDefinition.contains("->")) {
            entityField = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                    .where("fieldName" + "=:_f_name and " + "entityTypeId" + "=:_et_id")
                    .bind("_f_name", linkDefinition)
                    .bind("_et_id", entityTypeId)
                    .getRecord();

            if (CommonUtils.isEmpty(entityField)) {
                throw new ServerException("Поле с именем '" + linkDefinition + "' не найдено в описании таблицы " + entityTypeId);
            }
        } else {
            // The pair's key is a field of the current table. Its value is the rest of the
            // definition, which is resolved again in the lookup table. The recursion ends at a
            // plain field name without "->".
            Pair<String, String> joinFieldPair = QueryBuilderHelper.getJoinKeyFieldPairByFirst(linkDefinition);

            entityField = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                    .where("fieldName" + "=:_f_name and " + "entityTypeId" + "=:_et_id")
                    .bind("_f_name", joinFieldPair.getKey())
                    .bind("_et_id", entityTypeId)
                    .getRecord();

            if (CommonUtils.isEmpty(entityField)) {
                throw new ServerException("Поле с именем '" + joinFieldPair.getKey() + "' не найдено в описании таблицы " + entityTypeId);
            }

            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getAsInteger("fieldFormatId"));
            // Each hop must go through a lookup field format; any other format stops the chain
            // with an exception.
            if (fieldFormat.isLookupEntityPattern()) {
                return getLinkedFieldFormatId(fieldFormat.getLookupEntityTypeId(), joinFieldPair.getValue());
            } else {
                throw new ServerException("Поле " + joinFieldPair.getKey() + " таблицы " + entityTypeId + " не ссылается на другие таблицы");
            }
        }
        return entityField.getAsInteger("fieldFormatId");
    }

    /**
     * Переименование таблицы предмета данных
     *
     * @param entityTypeId таблица предмета данных
     * @param newTableName новое текстовое представление таблицы
     */
    public static void changeTableNameOfEntityType(Integer entityTypeId, String newTableName) {
        if (CommonUtils.isEmpty(entityTypeId) || CommonUtils.isEmpty(newTableName)) {
            throw new ServerException(String.format("Переданы пустые параметры для переименования таблицы entityTypeId = '%d', newTableName = '%s'",
                    entityTypeId, newTableName));
        }

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(entityTypeId);
        // The comparison ignores case, so a rename that only changes letter case just adds a
        // warning message and changes nothing.
        if (entityDescription.getTableName().equalsIgnoreCase(newTableName)) {
            ContextUtils.addMessage(String.format("Новое имя таблицы с id: '%d' совпадает с текущим именем '%s'.",
                    entityTypeId, newTableName), MessageType.WARNING);
            return;
        }
        // Renaming is allowed only for an inactive type, so that no one works against the old
        // names while they change.
        if (entityDescription.isActive()) {
            throw new ServerException(String.format("Деактивируйте таблицу '%d/%s' перед сменой системного имени.",
                    entityTypeId, entityDescription.getTableName()));
        }
        // The name is converted to system case before validation and before any derived name is
        // built. Stored names and the generated key and table names therefore share one case.
        newTableName = CommonUtils.toSystemCase(newTableName);
        ValidationUtils.validateSystemName(newTableName);

        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());

        String oldKeyFieldName = entityDescription.getKeyFieldName();
        String newKeyFieldName = genKeyFieldName(newTableName);

        String newSqlKeyFieldName = genKeySqlFieldName(newTableName);
        // genSqlTableName checks the schema for existing tables. The new SQL names therefore get a
        // numeric suffix if the plain name is taken, and the stored sql_table_main and
        // sql_table_attr then differ from "<name>_b0" and "<name>_b1".
        String newSqlTableNameMain = genSqlTableName(workspace.getShortName(), newTableName, 0);
        String newSqlTableNameAttr = genSqlTableName(workspace.getShortName(), newTableName, 1);

        List<String> commands = new LinkedList<>();

        commands.add("update system.ipentitytype set table_name = '" + newTableName + "' where entitytype_id = " + entityTypeId + ";");
        commands.add("update system.ipentitytype set sql_table_main = '" + newSqlTableNameMain + "' where entitytype_id = " + entityTypeId + ";");
        commands.add("update system.ipentitytype set sql_table_attr = '" + newSqlTableNameAttr + "' where entitytype_id = " + entityTypeId + ";");
        commands.add("update system.ipentitytype set pk_field_name = '" + newKeyFieldName + "' where entitytype_id = " + entityTypeId + ";");
        commands.add("update system.ipentitytype set short_name = '" + makeEntityTypeShortName(workspace.getWorkspaceId(), newTableName) + "' where entitytype_id = " + entityTypeId + ";");

        // замена sql таблицы
        commands.add("update system.ipentityfield set sql_table_name = '" + newSqlTableNameMain + "' where entitytype_id = " + entityTypeId + " and sql_table_name = '" + entityDescription.getSqlTableMain() + "';");
        commands.add("update system.ipentityfield set sql_table_name = '" + newSqlTableNameAttr + "' where entitytype_id = " + entityTypeId + " and sql_table_name = '" + entityDescription.getSqlTableAttr() + "';");

        // замена имен первичного ключа
        commands.add("update system.ipentityfield set field_name = '" + newKeyFieldName + "' where entityfield_id = " + entityDescription.getKeyEntityField().getEntityFieldId() + ";");
        // The metadata updates above are always queued, whatever the source type. The DDL renames
        // below are added only for a TABLE source whose main table already exists in the workspace
        // schema.
        commands.add("update system.ipentityfield set sql_field_name = '" + newSqlKeyFieldName + "' where entityfield_id = " + entityDescription.getKeyEntityField().getEntityFieldId() + ";");

        // изменение объектов в БД
        if (entityDescription.getSourceType().equals(SourceType.TABLE) && DatabaseInfo.checkTableExists(workspace.getShortName(), entityDescription.getSqlTableName(0))) {
            // переименование полей первичного ключа
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(0) + " RENAME COLUMN " + entityDescription.getKeyEntityField().getSqlFieldName() + " TO " + newSqlKeyFieldName + " ;");
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(1) + " RENAME COLUMN " + entityDescription.getKeyEntityField().getSqlFieldName() + " TO " + newSqlKeyFieldName + " ;");
            // переименование последовательности
            commands.add("ALTER SEQUENCE " + entityDescription.getSequenceName() + " RENAME TO " + newSqlTableNameMain + "__seq" + ";");
            // переименование констрейнтов
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(0) + " RENAME CONSTRAINT " + entityDescription.getSqlTableMain() + "_pkey TO " + newSqlTableNameMain + "_pkey" + ";");
            // Column, sequence and constraint renames name the tables by their old full names, so
            // they must run before the two table renames that follow. Moving a table rename
            // earlier makes these statements refer to a table that no longer exists.
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(1) + " RENAME CONSTRAINT " + entityDescription.getSqlTableAttr() + "_pkey TO " + newSqlTableNameAttr + "_pkey" + ";");
            // переименование таблицы
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(0) + " RENAME TO " + newSqlTableNameMain + ";");
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(1) + " RENAME TO " + newSqlTableNameAttr + ";");

            // изменение арм
            commands.add("update system.display_b0 set short_name = replace(short_name, '" + entityDescription.getTableName() + "', '" + newTableName + "') where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set view_name = replace(view_name, '" + entityDescription.getTableName() + "', '" + newTableName + "') where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set table_name = '" + newTableName + "' where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set key_field = '" + newKeyFieldName + "' where entitytype_id = " + entityTypeId + " and key_field = '" + oldKeyFieldName + "';");
            commands.add("update system.display_b0 set baseformdefinition_tmp = replace(baseformdefinition_tmp, lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set search_form_definition_tmp = replace(search_form_definition_tmp, lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set addl_filter_query = replace(lower(addl_filter_query), lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where entitytype_id = " + entityTypeId + ";");
            // This update is keyed by the old key field name, so it has to run in the same batch
            // as the other renames, before the old name is gone from the display settings.
            commands.add("update system.ipstringarray set field_value = replace(lower(field_value), lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where entitytype_id = 12 and entity_id in (select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displayusersettings_b0 set base_form_definition = replace(base_form_definition, lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where display_id in (select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displayusersettings_b0 set group_by_field = replace(lower(group_by_field), lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where display_id in (select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displayusersettings_b0 set order_by_field = replace(lower(order_by_field), lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where display_id in (select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displayusersettings_b0 set filter_query = replace(lower(filter_query), lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where display_id in (select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displaysearchfield_b0  set field_name = '" + newKeyFieldName + "' where field_name = '" + oldKeyFieldName + "' and display_settings_id in (select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");

            // обновление форматов полей
            commands.add("update system.ipfieldformat set lookup_entity = '" + newTableName + "' where lower(lookup_entity) = lower('" + entityDescription.getTableName() + "') and workspace_id = " + workspace.getWorkspaceId() + ";");
            // This filter matches on the new table name, so it only finds rows once the preceding
            // lookup_entity update has already rewritten them. Keep it after that update.
            commands.add("update system.ipfieldformat set lookup_field = '" + newKeyFieldName + "' where lower(lookup_field) = lower('" + oldKeyFieldName + "') and lower(lookup_entity) = lower('" + newTableName + "') and workspace_id = " + workspace.getWorkspaceId() + ";");
            commands.add("update system.ipfieldformat set lookup_field_display = '" + newKeyFieldName + "' where lower(lookup_field_display) = lower('" + oldKeyFieldName + "') and lower(lookup_entity) = lower('" + newTableName + "') and workspace_id = " + workspace.getWorkspaceId() + ";");

            // переименование полей в интеграциях
            commands.add("update system.ipentityfieldmapping set source_field_name = '" + newKeyFieldName + "' where source_entitytype_id = " + entityTypeId + " and source_field_name = '" + oldKeyFieldName + "';");
            commands.add("update system.ipentityfieldmapping set destination_field_name = '" + newKeyFieldName + "' where destination_entitytype_id = " + entityTypeId + " and destination_field_name = '" + oldKeyFieldName + "';");

            // переименование полей представлений и самих представлений
            commands.add("ALTER TABLE " + workspace.getShortName() + "." + entityDescription.getViewName() + " RENAME COLUMN " + oldKeyFieldName + " TO " + newKeyFieldName + ";");
            // The column is renamed while the view still has its old name. The view is renamed
            // only afterwards, to "v_" plus the new table name; for example, "orders" gives
            // "v_orders".
            commands.add("ALTER VIEW " + workspace.getShortName() + "." + entityDescription.getViewName() + " RENAME TO " + "v_" + newTableName + ";");
        }

        // Every statement, the DDL included, goes to DDLEngine as one list under the system
        // workspace, in the order it was added.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, commands);

        // Cached EntityDescription, FieldFormat and display objects still hold the old table, key
        // and view names until they are invalidated here.
        CacheUpdater.invalidateAllCaches();
    }

    /**
     * Проверка наличия предмета данных
     *
     * @param tableName - строковое обозначение предмета данных
     * @return true - если предмет данных существует
     */
    public static boolean checkEntityTypeExists(String tableName) {
        // A null current workspace id is filtered out, leaving a search in the system workspace
        // only.
        return QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("tableName" + "=:_t_name and " +
                        "workspaceId" + " in (:_ws_ids)" +
                        " and " + "isActive" + "=1")
                .bind("_t_name", tableName)
                // предмет данных может быть как в системной, так и в текущей рабочей области
                .bind("_ws_ids", Stream.of(Constants.SYSTEM_WORKSPACE_ID, ContextUtils.getWorkspaceId())
                        .filter(Objects::nonNull).collect(Collectors.toList()))
                .getCount() > 0;
    }

    /**
     * Проверка наличия поля предмета данных
     *
     * @param entityTypeId - идентификатор предмета данных
     * @param fieldName    - строковое обозначение поля
     * @return true - если поле существует
     */
    public static boolean checkEntityFieldExists(Integer entityTypeId, String fieldName) {
        // The field name is bound as given, with no case conversion.
        return QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId" + "=:_et_id and "
                        + "fieldName" + "=:_f_name")
                .bind("_et_id", entityTypeId)
                .bind("_f_name", fieldName)
                .getCount() > 0;
    }

    /**
     * Проверяет является ли sql запрос параметризированным
     * @param sourceType - тип источника данных
     * @param sqlQuery - SQL запрос
     * @return признак параметризированности запроса
     */
    public static boolean isParametrizedSqlQuery(SourceType sourceType, String sqlQuery) {
        // Регулярное выражение для поиска [ЧДИ(параметры)] в sql-запросе
        String regexCDIParams = ".*\\[[a-zA-Z0-9\\._]+[(]{1}[&a-zA-Zа-я0-9\\.,;_ \"()/]*[)]{1}\\].*";
        // A type other than QUERY is never parametrized, and its query text is not read. A null
        // query for a QUERY type fails. "@" anywhere, or a bracket form such as "[Calc.Fn(1;2)]",
        // marks the query as parametrized.
        return SourceType.QUERY.equals(sourceType) && (sqlQuery.contains("@") || sqlQuery.matches(regexCDIParams));
    }

    /**
     * Проверяет, что при смене поля первичного ключа нет активных форматов полей,
     * ссылающихся на таблицу по другому полю
     * @param newEntityType предмет данных с новым полем первичного ключа
     * @param oldEntityType предмет данных до изменений
     */
    public static void checkQueryEntityTypePKFieldHasChanged(EntityDTO newEntityType, EntityDTO oldEntityType) {
        validateEntityTypeRecord(newEntityType);
        validateEntityTypeRecord(oldEntityType);
        // Boolean.FALSE.equals treats a null result as "unchanged", so only a definite difference
        // triggers the check.
        if (Boolean.FALSE.equals(CommonUtils.isSame(newEntityType.getAsString("pkFieldName"),
                oldEntityType.getAsString("pkFieldName")))) {
            // Any active field format that looks up this table by a field other than the new key
            // blocks the change. The blocking format ids are listed in the error message.
            List<String> coupledFieldFormats = QueryUtils.select("fieldFormatId").from("FIELDFORMAT")
                    .where("lookupEntity" + " = '" + newEntityType.getAsString("tableName") + "'")
                    .andWhere(FieldNameConstants.IS_ACTIVE + " = 1")
                    .andWhere("lookupField" + " <> '" + newEntityType.getAsString("pkFieldName") + "'")
                    .getStringList();
            if (Boolean.FALSE.equals(coupledFieldFormats.isEmpty())) {
                throw new LocalizedValidationException("EntityTypeUtils.queryEntityTypePKFieldHasChangedAndThereAreFieldFormatsWithAnotherPKField",
                        newEntityType.getAsString("tableName"),
                        newEntityType.getAsString("pkFieldName"),
                        String.join(", ", coupledFieldFormats));
            }
        }
    }

    /**
     * Проверяет что значения первичного ключа не содержат повторяющихся значений
     * @param entityType проверяемый предмет данных
     */
    public static void checkQueryEntityTypePrimaryKeyUnique(EntityDTO entityType) {
        validateEntityTypeRecord(entityType);
        // Only active QUERY types with a key field are validated. The check runs the whole query
        // against the database.
        if (entityType.isActive()) {
            //Валидация актуальна для представлений с заданным первичным ключом
            if (SourceType.QUERY.equals(SourceType.fromString(entityType.getAsString("dsType")))
                    && !CommonUtils.isEmpty(entityType.getAsString("pkFieldName"))) {
                String sqlQuery = entityType.getAsString("sqlQuery");
                //Проверяем параметризован ли запрос
                if (EntityTypeUtils.isParametrizedSqlQuery(
                        SourceType.fromString(entityType.getAsString("dsType")),
                        sqlQuery)) {
                    // Parameters take the default values of the LIST display's search fields. A
                    // type without a default LIST display cannot be validated and fails with its
                    // own message.
                    Map<String, SearchField> searchFieldMap = EntityTypeUtils.getDefaultDisplayDescriptionOfEntityType(entityType.getAsString("tableName"),
                                    ViewType.LIST)
                            .map(DisplayDescription::getSearchFieldMap)
                            .orElseThrow(() -> new LocalizedValidationException(
                                    "EntityTypeUtils.parametrizedQueryPKFieldValidationMessage",
                                    entityType.getAsString(FieldNameConstants.DISPLAY_NAME)
                            ));
                    //Заменяем параметры запроса их дефолтными значениями и запрашиваем значения ключа в запросе
                    HashMap<String, Object> params = new HashMap<>();
                    for (Map.Entry<String, SearchField> entry : searchFieldMap.entrySet()) {
                        params.put(entry.getKey(), entry.getValue().getDefaultValue());
                    }
                    EnrichmentUtils.enrichFilterMapWithSystemParameters(params);
                    sqlQuery = SQLUtils.resolveQueryParameters(sqlQuery, params);
                }
                // Any key value that occurs more than once in the query result makes the check
                // fail. For example, key values 1, 2, 2 return "2".
                String validationQuery = "SELECT qet." + entityType.getAsString("pkFieldName")
                        + " FROM (" + sqlQuery + " ) as qet"
                        + " GROUP BY qet." + entityType.getAsString("pkFieldName")
                        + " HAVING COUNT(1)>1";

                List<String> duplicateValues = QueryUtils.selectSql(validationQuery).getStringList();
                if (!duplicateValues.isEmpty()) {
                    throw new LocalizedValidationException(
                            "EntityTypeUtils.queryPrimaryKeyHasDuplicatedValues",
                            entityType.getAsString("tableName"),
                            entityType.getAsString("pkFieldName")
                    );
                }
            }
        }
    }

    /**
     * Проверяет что переданный предмет данных таблица ENTITYTYPE
     * @param entityType предмет данных
     */
    private static void validateEntityTypeRecord(EntityDTO entityType) {
        // The comparison ignores case, so "entitytype" is accepted as well. Any other table raises
        // a localized validation error.
        if (!(entityType.getTableName().equalsIgnoreCase("ENTITYTYPE"))) {
            throw new LocalizedValidationException("EntityTypeUtils.notAllowedDataBaseRecord", entityType.getTableName());
        }
    }
}

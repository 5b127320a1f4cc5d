/*
 * Imports an Excel workbook into the database, one sheet per table, where each sheet name is the
 * target table name and row 0 holds field names. Each later row becomes an EntityDTO, is matched
 * to a stored record through the table's reconciliation fields, and then either overwrites that
 * record or is inserted as a new one. A failure on one row is logged, and the row is counted as
 * skipped, without stopping the sheet. During the sheet pass, ids of inserted active ENTITYTYPE
 * records and entityTypeId values of updated ENTITYTYPE/ENTITYFIELD records are collected in two
 * sets, which importData processes only after every sheet is done. Every message goes both to the
 * server log and to an in-memory MessageList.
 */
package ru.ip.server.export;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.WorkspaceSessionFactory;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.reconciliation.MergeEngine;
import ru.ip.server.integration.reconciliation.MergeType;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageList;
import ru.ip.server.logic.system.SystemLogicMapping;
import ru.ip.server.office.ExcelEngine;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExcelUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс импорта значений из Excel-файла
 */
public class LogicImportEngine extends ExcelEngine {

    private static final Log log = Log.getLogger(LogicImportEngine.class.getName());

    /**
     * Audit fields are never copied from the file. The names are normalized with toSystemCase so
     * that isIgnoredField can compare them in the same case.
     */
    private static final List<String> ignoreFieldNames = Stream.of(new String[]{FieldNameConstants.CREATED_BY_ID, FieldNameConstants.CREATED_TIME,
            FieldNameConstants.UPDATED_BY_ID, FieldNameConstants.UPDATED_TIME}).
            map(CommonUtils::toSystemCase).collect(Collectors.toList());

    /**
     * Collects every message passed to addToLog for the life of the instance. It is not cleared
     * between importData calls.
     */
    private final MessageList importLog = new MessageList();

    /**
     * Target workspace taken from the context at construction. A matched record is updated only
     * when its workspace id equals this value.
     */
    private final Integer workspaceId;

    /**
     * The three totals are summed across sheets: each importDataFromSheet call adds its own
     * counters at its end.
     */
    private Integer totalCreatedCnt = 0;

    private Integer totalUpdatedCnt = 0;

    private Integer totalIgnoredCnt = 0;

    /**
     * Ids of inserted ENTITYTYPE records whose isActive was set. The LinkedHashSet keeps insertion
     * order and drops duplicates.
     */
    private final Set<Integer> createdEntityTypeIds = new LinkedHashSet<>();

    /**
     * Values of entityTypeId from updated ENTITYTYPE and ENTITYFIELD rows. They are later passed
     * to createSystemTableFieldsIfNotExists.
     */
    private final Set<Integer> updatedEntityTypeIds = new LinkedHashSet<>();

    /**
     * Конструктор
     *
     * @param file файл импорта
     */
    public LogicImportEngine(File file) throws IOException {
        super(file);

        // An import is always bound to a workspace from the current context, so construction fails
        // when none is set.
        this.workspaceId = ContextUtils.getWorkspaceId();
        if (workspaceId == null) {
            throw new IllegalArgumentException("Unknown destination workspaceId");
        }
    }

    public LogicImportEngine(String importFilePath) throws IOException {
        this(new File(importFilePath));
    }

    /**
     * Конструктор
     *
     * @param data данные в виде массива байт для импортирования
     */
    public LogicImportEngine(byte[] data) throws IOException {
        super(data);
        this.workspaceId = ContextUtils.getWorkspaceId();
    }

    /**
     * Writes the message both at info level to the server log and into importLog, so getImportLog
     * returns the same text that was logged.
     */
    private void addToLog(String message) {
        log.info(message);
        importLog.addMessage(message);
    }

    /**
     * Определить запись из таблицы tableName по "условию уникального ключа"
     *
     * @param tableName целевая таблица
     * @param ukTag     тег уникального ключа
     * @return Найденная запись из таблицы
     */
    private EntityDTO getEntityByUniqueKeyTag(String tableName, String ukTag) {
        // Never returns null: it throws when the table has no reconciliation fields (query is
        // null) or when no record matches the tag.
        String ukQuery = getQueryByUniqueConstraint(tableName, ukTag);
        if (ukQuery != null) {
            EntityDTO entity = QueryUtils.
                    select().
                    from(tableName).
                    where(ukQuery).
                    getRecord();

            if (!CommonUtils.isEmpty(entity)) {
                return entity;
            }
        }

        // This point is reached in both failure cases, so the message may show the query as null.
        throw new ServerException("Запись в таблице '" + tableName + "' не найдена " +
                "про запросу реконсиляции: " + ukQuery + " (tag='" + ukTag + "')");
    }

    public String getImportLog() {
        return importLog.getMessagesAsString();
    }

    private Object getLookupValue(FieldFormat ff, String value) {
        // Only for a field that is both a lookup and a key lookup is the cell text treated as a
        // reconciliation tag of the referenced table. The value returned is then the referenced
        // record's lookup field. Any other field gets the raw string back unchanged.
        if (ff.isLookupEntity() && ff.isKeyLookupField()) {
            EntityDTO lookupEntity = getEntityByUniqueKeyTag(ff.getLookupEntity(), value);
            if (!CommonUtils.isEmpty(lookupEntity)) {
                return lookupEntity.get(ff.getLookupField());
            } else {
                throw new ServerException("Запись в таблице '" + ff.getLookupEntity() + "' не найдена по ключу реконсиляции: '" + value + "'");
            }
        }
        return value;
    }

    public MessageList getMessageList() {
        return importLog;
    }

    /**
     * Получить уникальный запрос для выборки нужной записи в таблице tableName
     *
     * @param tableName имя таблицы
     * @param ukTag     тег (значение) уникального ключа
     * @return unique query
     */
    private String getQueryByUniqueConstraint(String tableName, String ukTag) {
        // An empty tag cannot identify a record, so it fails before any query is built.
        if (CommonUtils.isEmpty(ukTag)) {
            throw new ServerException("Ключ реконсиляии для поиска связанной записи в таблице '" + tableName + "' пуст.");
        }

        EntityDescription tableDescription = CacheManager.getInstance().getEntityDescription(tableName);
        List<String> ukFieldNames = EntityConstraintUtils.getReconciliationFields(tableDescription.getEntityTypeId());

        if (ukFieldNames != null && !ukFieldNames.isEmpty()) {
            // String.split treats the separator as a regular expression. The parts are paired with
            // the reconciliation fields by position. For example, fields [code, type] and a tag of
            // two parts give two equality conditions joined by AND, each formatted by SQLUtils for
            // that field's data type.
            List<String> ukFieldValues = Arrays.asList(ukTag.split(Constants.DISPLAY_SPLIT_CHAR));
            List<String> queryParts = new ArrayList<>();

            // A mismatch in count would pair values with the wrong fields, so the whole lookup
            // fails instead.
            if (CommonUtils.size(ukFieldNames) != CommonUtils.size(ukFieldValues)) {
                throw new ServerException("Ошибка при построении запроса в таблицу '" + tableName + "' для тега '" + ukTag + "' " +
                        "(Набор ключей :" + ukFieldNames + ", набор значений: " + ukFieldValues);
            }

            for (int ukNumber = 0; ukNumber < ukFieldNames.size(); ukNumber++) {
                String ukFieldName = ukFieldNames.get(ukNumber);
                String ukFieldValue = ukFieldValues.get(ukNumber);

                EntityField eField = tableDescription.getEntityField(ukFieldName);
                queryParts.add(SQLUtils.equal(eField.getFieldName(), eField.getSystemDataType(), ukFieldValue));
            }

            return StringUtils.join(queryParts, " AND ");
        }
        // A null result here means the table has no reconciliation fields. The caller turns this
        // into an error.
        return null;
    }

    /**
     * Выполнить импорт данных из открытого Excel-файла
     */
    public void importData() {
        addToLog("-------------------------------------------------------");
        addToLog("Загрузка данных из файла '" + getWorkbookFileName() + "' начата в " + CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd HH:mm:ss.SSS"));

        // Sheets are imported in workbook order. Activation and physical changes follow only after
        // all sheets, so they work on the ids gathered across the whole file.
        int sheetCount = workbook.getNumberOfSheets();

        for (int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++) {
            importDataFromSheet(sheetIndex);
        }

        // активировать новые таблицы (установка признака isActive на EntityType)
        activateCreatedEntityTypes();

        // выполняем изменение физических таблиц для тех, которые в них нуждаются
        alterUpdatedEntityTypes();

        addToLog("Загрузка данных из файла '" + getWorkbookFileName() + "' завершена в " + CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd HH:mm:ss.SSS"));
        addToLog("Всего Добавлено: " + totalCreatedCnt + ", Всего Обновлено: " + totalUpdatedCnt +
                ", Всего Пропущено:" + totalIgnoredCnt);
    }

    /**
     * Перенести данные из листа с указанным номером открытой книги в таблицу tableName
     *
     * @param sheetId номер листа (нумерация начинается с нуля) import-книги
     */
    public void importDataFromSheet(Integer sheetId) {
        XSSFSheet sheet = workbook.getSheetAt(sheetId);
        importDataFromSheet(sheet);
    }

    /**
     * Перенести данные из листа с именем {@code sheetName} открытой книги в таблицу tableName
     * (итоговое имя листа и таблицы всегда должны совпадать)
     *
     * @param sheetName имя листа import-книги
     */
    public void importDataFromSheet(String sheetName) {
        XSSFSheet sheet = workbook.getSheet(sheetName);
        importDataFromSheet(sheet);
    }

    /**
     * Перенести данные из листа открытой книги в таблицу tableName
     *
     * @param sheet лист
     */
    private void importDataFromSheet(XSSFSheet sheet) {

        int lastRowNumber = sheet.getLastRowNum();
        String tableName = sheet.getSheetName();
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);

        // A sheet that has only a header row, or no rows, is skipped with no log line. Note that
        // the description was already looked up above.
        if (lastRowNumber < 1) {
            return;
        }

        // если будем импортировать запись в таблицу WORKSPACE
        if (EntityNameConstants.WORKSPACE.equalsIgnoreCase(tableName)) {
            addToLog("Загрузка данных в таблицу '" + tableName + "' отменена. Импорт записей в таблицу " +
                    "WORKSPACE не поддерживается");
            return;
        }

        // A header cell's position is its column index. rowToEntityDTO looks the column up again
        // by this position.
        List<String> fieldNames = rowToStringList(sheet.getRow(0));

        int createdCnt = 0;
        int updatedCnt = 0;
        int ignoredCnt = 0;

        // перенос данных
        for (int rowNumber = 1; rowNumber <= lastRowNumber; rowNumber++) {
            Row row = sheet.getRow(rowNumber);
            // Each row has its own try, so one bad row only raises ignoredCnt. The row number is
            // logged as rowNumber + 1 to match the 1-based numbering seen in Excel.
            try {
                EntityDTO entity = rowToEntityDTO(eDescription, fieldNames, row);

                if (entity != null) {
                    String reconciliationQuery = getReconciliationQuery(entity);
                    if (CommonUtils.isEmpty(reconciliationQuery)) {
                        throw new ServerException("Запрос реконсиляции не может быть пустым (" +
                                "Проверьте настройки реконсиляции для сущности " + tableName + ")");
                    }

                    // Если такая запись существует в таблице, то обновляем
                    EntityDTO savedEntity = QueryUtils.
                            select().
                            from(eDescription).
                            where(reconciliationQuery).
                            getRecord();

                    // An existing record is updated only if it belongs to the target workspace. A
                    // match found in another workspace leads to an insert instead.
                    if (!CommonUtils.isEmpty(savedEntity) && CommonUtils.isSame(EntityDTO.getWorkspaceId(eDescription, savedEntity), workspaceId)) {
                        // Если нашли сохраняем
                        EntityDTO entityToUpdate = MergeEngine.mergeEntity(savedEntity, entity, MergeType.OVERWRITE);
                        // updatedTime is cleared before the direct update. The value from the file
                        // was already dropped by the ignore list.
                        entityToUpdate.set("updatedTime", null);
                        DatabaseUtils.directUpdate(entityToUpdate);
                        updatedCnt++;
                        // Changes to metadata tables are noted so that alterUpdatedEntityTypes can
                        // add system fields to those entity types after the import.
                        if ("ENTITYTYPE".equalsIgnoreCase(tableName) || "ENTITYFIELD".equalsIgnoreCase(tableName)) {
                            updatedEntityTypeIds.add(entityToUpdate.getAsInteger("entityTypeId"));
                        }
                    } else {
                        // вставить запись в entity без проверки частных условий
                        entity.set(eDescription.getKeyFieldName(), null);

                        // isActive is read before beforeInsert runs, so the value from the file
                        // decides whether the new type is activated later.
                        Boolean wasActive = entity.isActive();

                        // для EntityType выполнить системную логику перед вставкой
                        if ("ENTITYTYPE".equalsIgnoreCase(tableName)) {
                            (SystemLogicMapping.getInstance().getSystemLogicClass(tableName)).beforeInsert(entity);
                        }

                        DatabaseUtils.directInsert(entity);

                        if (wasActive) {
                            if ("ENTITYTYPE".equalsIgnoreCase(tableName)) {
                                // Only active ENTITYTYPE inserts are recorded.
                                // activateCreatedEntityTypes later sets isActive on them and
                                // reconfigures their session factories.
                                createdEntityTypeIds.add(entity.getId());
                            }
                        }

                        createdCnt++;
                    }
                }
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
                addToLog("Строка " + (rowNumber + 1) + " пропущена. Причина: " + e.getMessage());
                ignoredCnt++;
            }
        }

        // Per-sheet summary, written before the counters are added to the totals.
        addToLog("Загрузка данных в таблицу '" + tableName + "' завершена: Добавлено: " +
                createdCnt + ", Обновлено: " + updatedCnt + ", Пропущено:" + ignoredCnt + " (Всего: " + lastRowNumber + ")");

        totalCreatedCnt += createdCnt;
        totalUpdatedCnt += updatedCnt;
        totalIgnoredCnt += ignoredCnt;
    }

    /**
     * Выполнить обработку исключений импорта
     *
     * @param entity ссылка на запись, которую мы анализируем
     */
    private void processExceptionLogic(EntityDTO entity) {
        // For metadata tables, table, key and field names are converted to system case. This runs
        // before the reconciliation query is built, so the ENTITYFIELD query compares the
        // normalized fieldName.
        String tableName = entity.getTableName();

        if ("ENTITYTYPE".equalsIgnoreCase(tableName)) {
            entity.set("tableName", CommonUtils.toSystemCase(entity.getAsString("tableName")));
            entity.set("pkFieldName", CommonUtils.toSystemCase(entity.getAsString("pkFieldName")));
        } else if ("ENTITYFIELD".equalsIgnoreCase(tableName)) {
            entity.set("fieldName", CommonUtils.toSystemCase(entity.getAsString("fieldName")));
        }
    }

    /**
     * Выполнить преобразование строки в сущность
     *
     * @param eDescription описание сущности
     * @param fieldNames   список имен полей
     * @param row          строка
     */
    private EntityDTO rowToEntityDTO(EntityDescription eDescription, List<String> fieldNames, Row row) {
        EntityDTO entity = new EntityDTO(eDescription);

        boolean isEmptyRow = true;
        for (String fieldName : fieldNames) {
            // indexOf returns the first occurrence, so duplicate header names all read the same
            // column.
            String fieldValue = ExcelUtils.getCellValue(row, fieldNames.indexOf(fieldName));
            EntityField eField = eDescription.getEntityField(fieldName);

            // отловим признак очистки значения, записанного в Excel-файле
            if ("$>$>$".equals(fieldValue)) {
                fieldValue = null;
            }

            // Columns with no EntityField, empty cells and audit fields are skipped. A row counts
            // as non-empty only if at least one field was set.
            if (eField != null && !CommonUtils.isEmpty(fieldValue) && !isIgnoredField(fieldName)) {
                setEntityFieldValue(entity, eField, fieldValue);
                isEmptyRow = false;
            }
        }

        // если строка пустая, то результат null
        if (!isEmptyRow) {

            //  если таблица поддерживает поле WORKSPACE_ID заменим его на целевой WORKSAPCE, куда мы выполняем импорт
            if (eDescription.hasField(FieldNameConstants.WORKSPACE_ID)) {
                // Whatever workspace id the file holds is replaced by the current context's
                // workspace. For example, a row exported from workspace 3 and imported in
                // workspace 5 is saved with 5.
                entity.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
            }

            // если задан shortName, то определим как он используется в целевом пространстве - может меняется
            String srcShortName = entity.getAsString(FieldNameConstants.SHORT_NAME);
            if (!CommonUtils.isEmpty(srcShortName)) {
                // The source shortName is mapped to the one used in the target workspace. The name
                // is replaced only when the mapping is non-empty and differs.
                String newShortName = ImportLog.getDestShortName(eDescription.getEntityTypeId(), srcShortName, entity.getAsInteger(FieldNameConstants.WORKSPACE_ID));
                if (!CommonUtils.isEmpty(newShortName) && !CommonUtils.isSame(srcShortName, newShortName)) {
                    log.info("Entity: " + entity.getTag() + ": change shortName '" + srcShortName + "' -> '" + newShortName + "'");
                    entity.set(FieldNameConstants.SHORT_NAME, newShortName);
                }
            }

            processExceptionLogic(entity);
            return entity;
        }

        // A null result means an all-empty row. The caller skips it without counting it.
        return null;
    }

    /**
     * Установить значение поля в записи таблицы
     *
     * @param entityDTO сущность, в которой устанавливаем поле
     * @param eField    поле, значение которого мы устанавливаем
     * @param rawValue  новое значение поля
     */
    public void setEntityFieldValue(EntityDTO entityDTO, EntityField eField, String rawValue) {
        try {
            // Array fields are split by CastUtils into items, and each item is resolved on its
            // own, so a lookup array yields a list of referenced values. Any failure is rethrown
            // as a ServerException naming the field, the table and the raw value, which becomes
            // the row's skip reason.
            FieldFormat ff = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());

            if (eField.isArray()) {
                List<String> rawItems = CastUtils.getStringArray(rawValue);
                List valueList = new ArrayList<>();
                for (String rawItem : rawItems) {
                    valueList.add(getLookupValue(ff, rawItem));
                }
                entityDTO.set(eField.getFieldName(), valueList);
            } else {
                entityDTO.set(eField.getFieldName(), getLookupValue(ff, rawValue));
            }
        } catch (Exception e) {
            String eMsg = "Ошибка при вычислении хранимого значения поля '" + eField.getFieldName() +
                    "' таблицы '" + entityDTO.getTableName() + "' (значение в файле '" + rawValue + "'): " + ExceptionUtils.getCauseMessage(e);
            log.error(eMsg, e);
            throw new ServerException(eMsg);
        }
    }

    /**
     * Активировать вновь созданные сущности и перенастроить фабрики сессий их рабочих пространств
     */
    private void activateCreatedEntityTypes() {
        // With no active entity types inserted, no query is run and no session factory is touched.
        if (CommonUtils.isEmpty(createdEntityTypeIds)) {
            return;
        }

        List<EntityDTO> newEntityTypes = QueryUtils.
                select().
                from(EntityNameConstants.ENTITYTYPE).
                whereIds(createdEntityTypeIds).
                getRecordList();

        Set<Integer> workspaceIds = new HashSet<>();

        try {
            // The workspace id is added to the set before reconfiguration is disabled, so the
            // finally block re-enables every factory it disabled, even when an update throws.
            newEntityTypes.forEach(newEntityType -> {
                workspaceIds.add(newEntityType.getWorkspaceId());
                HibernateUtil.getWorkspaceSessionFactory(newEntityType.getWorkspaceId()).disableReconfiguration();
                newEntityType.set("isActive", true);
                newEntityType.doUpdate();
                addToLog("Таблица " + newEntityType.getAsString("tableName") + " активирована");
            });
        } finally {
            workspaceIds.forEach(wsId -> HibernateUtil.getWorkspaceSessionFactory(wsId).enableReconfiguration());
        }

        // Each affected workspace's session factory is configured once, after all flags are saved.
        // If an update threw, this step is not reached.
        workspaceIds.forEach(wsId -> {
            WorkspaceSessionFactory wsSessionFactory = HibernateUtil.getWorkspaceSessionFactory(wsId);
            wsSessionFactory.configureSessionFactory();
        });
    }

    // выполняем изменение физических таблиц для тех, которые в них нуждаются
    private void alterUpdatedEntityTypes() {
        log.warn("alterUpdatedEntityTypes for " + updatedEntityTypeIds);
        if (CommonUtils.isEmpty(updatedEntityTypeIds)) {
            return;
        }

        List<EntityDTO> updatedEntityTypes = QueryUtils.
                select().
                from(EntityNameConstants.ENTITYTYPE).
                whereIds(updatedEntityTypeIds).
                getRecordList();

        // Every entity type whose ENTITYTYPE or ENTITYFIELD record was updated gets any missing
        // system table fields created.
        updatedEntityTypes.forEach(EntityTypeUtils::createSystemTableFieldsIfNotExists);
    }

    /**
     * Получить строку запроса по условию полей реконсиляции таблицы для бизнес записи entity
     *
     * @param entity бизнес запись
     * @return строка запроса
     */
    private static String getReconciliationQuery(EntityDTO entity) {
        String tableName = entity.getTableName();

        // The description is looked up by the entity's type id rather than by table name.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());

        List<String> rcFields = EntityConstraintUtils.getReconciliationFields(eDescription.getEntityTypeId());
        List<String> queryParts = new ArrayList<>();

        // If there are no reconciliation fields, the result is an empty string, and
        // importDataFromSheet rejects the row. A reconciliation field missing from the description
        // fails the row, even for ENTITYFIELD, whose parts are replaced below.
        for (String rcField : rcFields) {
            EntityField eField = eDescription.getEntityField(rcField);

            if (eField == null) {
                throw new ServerException("Поля реконсиляции '" + rcField + "' не найдено в описании таблицы " + eDescription.getSignature());
            }

            queryParts.add(SQLUtils.equal(eField, entity.get(rcField)));
        }

        String reconciliationQuery = null;

        // ENTITYFIELD is matched by type id and field name, with single quotes doubled. For
        // example, entityTypeId 7 and fieldName O'Key give: entityTypeId=7 and fieldName='O''Key'.
        if ("ENTITYFIELD".equalsIgnoreCase(tableName)) {
            // для ENTITYFIELD переопределим запрос
            reconciliationQuery = "entityTypeId=" + entity.getAsInteger("entityTypeId") + " and fieldName='"
                    + StringUtils.replace(entity.getAsString("fieldName"), "'", "''") + "'";
        } else {
            reconciliationQuery = StringUtils.join(queryParts, " and ");
        }

        return reconciliationQuery;
    }

    /**
     * Определить имянованное поле в ignore-списке полей
     *
     * @param fieldName имя поля
     * @return true - поле в ignore-списке, false - поле не в ignore-списке
     */
    private static Boolean isIgnoredField(String fieldName) {
        // Case-insensitive in effect: both sides pass through toSystemCase.
        fieldName = CommonUtils.toSystemCase(fieldName);
        return ignoreFieldNames.contains(fieldName);
    }
}

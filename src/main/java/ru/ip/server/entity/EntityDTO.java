/*
 * Holds one record as a map of field values, tied to an entity description that supplies the key
 * field, table name, defaults and workflow, audit and text-search settings. Instances are built
 * with defaults, from a value map, from a database read, or from a "typeId:recordId" tag. The
 * no-argument and plain-map constructors leave the record without a description and read-only.
 * Reads go through get, which resolves "->" join paths and linked fields by querying the lookup
 * entity, caching linked results in the map. Writes go through set, which drops dependent cached
 * values and normalizes the new value. doInsert, doUpdate and doDelete run a fixed order: update
 * and delete first re-check the stored row, then BEFORE events, table system logic, the SQL write
 * with its text-index task, history, AFTER events and, for insert and update, calendar sync.
 */
package ru.ip.server.entity;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.UpdatedBeforeReadException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.InternalLogicEngine;
import ru.ip.server.logic.InternalLogicEngineInterface;
import ru.ip.server.logic.audit.HistoryEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemLogicMapping;
import ru.ip.server.logic.system.WorkflowSystemLogic;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.logic.workflow.WorkflowCalculationType;
import ru.ip.server.logic.workflow.WorkflowEngine;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.search.text.TextIndexQueue;
import ru.ip.server.security.User;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DataUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс-обертка для хранения данных (записи) в виде набора полей<br/>
 * Описание полей хранится в {@link EntityDescription entityDescription}
 * <p/>
 * Значения полей хранится в виде Map:
 * <pre>
 * fieldList.put(fieldName, fieldValue);
 * </pre>
 */
public class EntityDTO implements EntityInterface {

    private static final Log log = Log.getLogger(EntityDTO.class.getName());

    /**
     * Null for records built from a bare map, from the no-argument constructor or from an empty
     * tag; the Optional-based getters then return null or false instead of throwing.
     */
    private EntityDescription entityDescription;
    /**
     * Starts false, but every description-based initializer overwrites it from the description.
     * Read-only records refuse insert, update and delete, skip workflow calculation, and store
     * workflow id and step exactly as given.
     */
    private Boolean isReadOnly = false;
    /**
     * Keys are written in system case through CommonUtils.toSystemCase, except workflow keys,
     * which are put directly under the FieldNameConstants names; get looks keys up in lower case.
     * getFieldList hands out this same map, not a copy.
     */
    private Map<String, Object> fieldList = new HashMap<>();

    /**
     * Gives an empty read-only record with no description; clone falls back to it when the source
     * has no description.
     */
    public EntityDTO() {
        this.isReadOnly = true;
    }

    public EntityDTO(EntityDescription entityDescription) {
        this.initFields(entityDescription);
    }

    @Deprecated
    public EntityDTO(EntityDescription entityDescription, Integer recordId) {
        if (recordId == null) throw new IllegalArgumentException("recordId can't be null");
        if (entityDescription == null || entityDescription.isEmpty())
            throw new IllegalArgumentException("entityDescription can't be null");
        // Reads the row through the composite DAO. If the DAO returns null, setData changes
        // nothing, so the description stays null and the field map stays empty.
        EntityDTO entityDTO = DBFactory.getInstance().getCompositeTableDAO().getRecordByID(entityDescription, recordId, null);
        setData(entityDTO);
    }

    public EntityDTO(EntityDescription entityDescription, Map<String, Object> fieldValueMap) {
        this(entityDescription, fieldValueMap, false);
    }

    /**
     * When setDefaultValue is true, a missing or null value in fieldValueMap is replaced by the
     * field's default; when false it stays null. Values are looked up under each field's SQL
     * alias, not under its field name.
     */
    public EntityDTO(EntityDescription entityDescription, Map<String, Object> fieldValueMap, @NotNull final Boolean setDefaultValue) {
        this.initFields(entityDescription, fieldValueMap, setDefaultValue);
    }

    public EntityDTO(Integer entityTypeId) {
        this(CacheManager.getInstance().getEntityDescription(entityTypeId));
    }

    @Deprecated
    public EntityDTO(Integer entityTypeId, Integer recordId) {
        this(CacheManager.getInstance().getEntityDescription(entityTypeId), recordId);
    }

    /**
     * The type-id and table-name map constructors always pass true for setDefaultValue, unlike the
     * description-and-map constructor, which passes false.
     */
    public EntityDTO(Integer entityTypeId, Map<String, Object> fieldValueMap) {
        this(CacheManager.getInstance().getEntityDescription(entityTypeId), fieldValueMap, true);
    }

    /**
     * Wraps an arbitrary map with no description, so values are stored raw without normalization
     * and the record is read-only.
     */
    public EntityDTO(Map<String, Object> fieldValueMap) {
        this.initFields(fieldValueMap);
    }

    /**
     * conctructor from string value {entTypeId}:{entId}
     *
     * @param recordTag String value: entityTypeId:entityId OR entityName
     */
    public EntityDTO(String recordTag) {
        // A null or empty tag returns at once, leaving the description null, the map empty and the
        // read-only flag false.
        if (recordTag == null || "".equals(recordTag)) return;
        // Example: "12:345" has its colon at index 2, so type 12 and record 345 are parsed and
        // that row is loaded; "account" has no colon and is treated as an entity name, giving a
        // new record filled with defaults. A colon at index 0 also takes the name branch.
        int tagSepCharIndex = recordTag.indexOf(":");
        if (tagSepCharIndex > 0) {
            Integer tagEntityTypeId = CastUtils.getIntegerValue(recordTag.substring(0, tagSepCharIndex));
            Integer recordId = CastUtils.getIntegerValue(recordTag.substring(tagSepCharIndex + 1));
            EntityDTO entityDTO = DBFactory.getInstance().getCompositeTableDAO().getRecordByID(tagEntityTypeId, recordId);
            // Takes over the loaded record's description, map and flag directly, sharing its map
            // rather than copying it.
            entityDescription = entityDTO.entityDescription;
            fieldList = entityDTO.getFieldList();
            isReadOnly = entityDTO.isReadOnly();
        } else {
            initFields(CacheManager.getInstance().getEntityDescription(recordTag));
        }
    }

    @Deprecated
    public EntityDTO(String tableName, Integer recordId) {
        this(CacheManager.getInstance().getEntityDescription(tableName), recordId);
    }

    public EntityDTO(String tableName, Map<String, Object> fieldValueMap) {
        this(CacheManager.getInstance().getEntityDescription(tableName), fieldValueMap, true);
    }

    /*=================== Composite represent entity methods ===========================*/

    @Override
    public void addAttachment(Integer fieldId, Integer attachmentId) {
        // The attachment is stored against this record's entity type id and key value.
        EntityAttachment.addAttachment(this.getEntityTypeId(), this.getKeyValue(), fieldId, attachmentId);
    }

    @Override
    public void addAttachment(Integer fieldId, String fileName, byte[] data) {
        EntityAttachment.addAttachment(this.getEntityTypeId(), this.getKeyValue(), fieldId, fileName, data);
    }

    @Override
    public void addAttachment(String fieldName, Integer attachmentId) {
        // Resolves the field name to its id first, so an unknown name throws from
        // getEntityFieldOrThrowException before EntityAttachment is called.
        Integer fieldId = this.entityDescription.getEntityFieldOrThrowException(fieldName).getEntityFieldId();
        EntityAttachment.addAttachment(this.getEntityTypeId(), this.getKeyValue(), fieldId, attachmentId);
    }

    @Override
    public void addAttachment(String fieldName, String fileName, byte[] data) {
        Integer fieldId = this.entityDescription.getEntityFieldOrThrowException(fieldName).getEntityFieldId();
        EntityAttachment.addAttachment(this.getEntityTypeId(), this.getKeyValue(), fieldId, fileName, data);
    }


    /*=================== Common methods ===========================*/

    @Override
    public EntityDTO clone() {
        // Starting from a fresh record runs defaults and workflow initialization, but the whole
        // map is then replaced by a shallow copy of this one, so the field values themselves are
        // shared with the source.
        EntityDTO copy = this.entityDescription != null ? new EntityDTO(this.entityDescription) : new EntityDTO();
        copy.fieldList = new HashMap<>(this.fieldList);
        // Clearing the key makes doSave on the copy take the insert path. The audit stamps and
        // short name are cleared too, and the copy is bound to the current context workspace.
        copy.set(this.getKeyName(), null);
        copy.set(FieldNameConstants.CREATED_BY_ID, null);
        copy.set(FieldNameConstants.CREATED_TIME, null);
        copy.set(FieldNameConstants.UPDATED_BY_ID, null);
        copy.set(FieldNameConstants.UPDATED_TIME, null);
        copy.set(FieldNameConstants.SHORT_NAME, null);
        copy.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        copy.set("usageType", ViewUsageType.USER.getName());
        // Publishes the source id to the current context as the environment variable
        // clonedSourceId.
        ContextUtils.addEnvironmentVar("clonedSourceId", this.getId());
        return copy;
    }

    /*========= Database Methods ============*/

    /**
     * directDelete для Record
     *
     * @see DatabaseUtils#directDelete(EntityDTO)
     */
    private void databaseDelete() {
        // The index task is queued only after the direct SQL call returns, so an exception from
        // the delete leaves the text index untouched; the same holds for insert and update below.
        DatabaseUtils.directDelete(this);
        if (this.isTextSearchOn()) {
            TextIndexQueue.createRemoveTask(this);
        }
    }

    /**
     * directInsert для Record
     *
     * @see DatabaseUtils#directInsert(EntityDTO)
     */
    private void databaseInsert() {
        DatabaseUtils.directInsert(this);
        if (this.isTextSearchOn()) {
            TextIndexQueue.createAddTask(this);
        }
    }

    /**
     * directUpdate для Record
     *
     * @see DatabaseUtils#directUpdate(EntityDTO)
     */
    private void databaseUpdate() {
        DatabaseUtils.directUpdate(this);
        if (this.isTextSearchOn()) {
            TextIndexQueue.createUpdateTask(this);
        }
    }


    /*=================== Database DML methods ===========================*/

    @Override
    public void doDelete() {
        // checkUpdatable comes first, so a read-only record or one without an id is rejected
        // before any event is logged or row read.
        checkUpdatable();
        ContextUtils.addExecutionEvent(ExecutionEventFactory.start("EntityDTO.doDelete", this.getId(), this.getTag()));
        // Re-reads the stored row by key; isExpired throws if it no longer exists or carries a
        // later updated time than this instance.
        EntityDTO oldRecord = DBFactory.getInstance().getCompositeTableDAO().getRecordByID(this.entityDescription, this.getKeyValue(), null);
        EntityDTO.isExpired(oldRecord, this);
        SystemLogicInterface systemLogicClass = SystemLogicMapping.getInstance().getSystemLogicClass(getTableName());
        InternalLogicEngineInterface internalEngine = new InternalLogicEngine();
        // BEFORE_DELETE rules get this record as the new state and the stored row as the old one,
        // then the table's system logic runs, and only then the SQL delete.
        internalEngine.processEvent(EventType.BEFORE_DELETE, this, oldRecord);
        systemLogicClass.beforeDelete(this);

        this.databaseDelete();

        // History is written from the re-read stored row, not from this instance.
        if (this.isAuditOn()) HistoryEngine.processDeleteHistory(oldRecord);
        // Since no row remains, AFTER_DELETE receives a fresh default record as the new state and
        // the stored row as the old state.
        internalEngine.processEvent(EventType.AFTER_DELETE, new EntityDTO(this.entityDescription), oldRecord);
        systemLogicClass.afterDelete(this);
        ContextUtils.addExecutionEvent(ExecutionEventFactory.end("EntityDTO.doDelete", null, this.getTag()));
    }

    @Override
    public void doInsert() {
        // Unlike update and delete, insert needs no id and makes no expiry check.
        if (this.isReadOnly())
            throw new java.lang.UnsupportedOperationException("Unable to create isReadOnly record: " + this.toString());
        ContextUtils.addExecutionEvent(ExecutionEventFactory.start("EntityDTO.doInsert", null, this.getTag()));
        // Fills the first workflow step when a workflow id is set but the step is null, before
        // BEFORE_CREATE rules see the record.
        setFirstStepId();
        SystemLogicInterface systemLogicClass = SystemLogicMapping.getInstance().getSystemLogicClass(getTableName());
        InternalLogicEngineInterface internalEngine = new InternalLogicEngine();
        // The old-state argument is a fresh default record of the same description.
        internalEngine.processEvent(EventType.BEFORE_CREATE, this, new EntityDTO(this.entityDescription));
        // resetWorkflow runs after BEFORE_CREATE rules and before system logic. It recalculates
        // the workflow through the description's calculation type and fills the first step only if
        // the step is still empty.
        this.resetWorkflow();
        systemLogicClass.beforeInsert(this);
        // The steps after this line run only if the SQL insert returned without throwing.
        this.databaseInsert();
        // The transition wait list is built before history and AFTER_CREATE, while approved
        // transitions are processed last, after system logic and calendar sync.
        this.resetTransitionsWaitList();
        if (this.isAuditOn()) HistoryEngine.processCreateHistory(this);
        // AFTER_CREATE passes this record as both the new and the old state.
        internalEngine.processEvent(EventType.AFTER_CREATE, this, this);
        systemLogicClass.afterInsert(this);
        CalendarUtils.syncRecordWithEvent(this);
        this.processTransitions();
        ContextUtils.addExecutionEvent(ExecutionEventFactory.end("EntityDTO.doInsert", this.getId(), this.getTag()));
    }

    @Override
    public void doUpdate() {
        checkUpdatable();
        ContextUtils.addExecutionEvent(ExecutionEventFactory.start("EntityDTO.doUpdate", this.getKeyValue(), this.getTag()));
        // Registers the tag as updated before the row is read; this is separate from the
        // affected-record list filled at the end.
        ContextUtils.registerUpdateEvent(this.getTag());
        EntityDTO oldRecord = DBFactory.getInstance().getCompositeTableDAO().getRecordByID(this.entityDescription, this.getKeyValue(), null);
        EntityDTO.isExpired(oldRecord, this);
        // Replaces a missing step, or one that does not belong to the workflow, with the
        // workflow's default step before any rule runs.
        setDefaultStepId();
        // entityDescription is non-null here: without a description the key name is null, getId
        // returns null, and checkUpdatable has already thrown.
        SystemLogicInterface systemLogicClass = SystemLogicMapping.getInstance().getSystemLogicClass(this.entityDescription.getTableName());
        InternalLogicEngineInterface internalEngine = new InternalLogicEngine();
        internalEngine.processEvent(EventType.BEFORE_UPDATE, this, oldRecord);
        systemLogicClass.beforeUpdate(this, oldRecord);
        this.databaseUpdate();
        if (this.isAuditOn()) HistoryEngine.processUpdateHistory(oldRecord, this);
        internalEngine.processEvent(EventType.AFTER_UPDATE, this, oldRecord);
        systemLogicClass.afterUpdate(this, oldRecord);
        CalendarUtils.syncRecordWithEvent(this);
        if (!"history".equalsIgnoreCase(getTableName())) {
            // Записи таблицы history не добавляются в список затронутых записей
            ContextUtils.addAffectedRecord(this.getEntityTypeId(), this.getKeyValue());
        }
        ContextUtils.addExecutionEvent(ExecutionEventFactory.end("EntityDTO.doUpdate", this.getKeyValue(), this.getTag()));
    }

    public void doSave() {
        // The path is chosen by id alone: a record with an id always updates, so a record must
        // have a null key to be inserted, as clone arranges.
        if (this.getId() == null) {
            this.doInsert();
        } else {
            this.doUpdate();
        }
    }


    /*=================== After-use fields methods ===========================*/

    @Override
    public void checkUpdatable() {
        // Shared precondition of doUpdate and doDelete.
        if (this.isReadOnly()) {
            throw new java.lang.UnsupportedOperationException("Failed to update/delete isReadOnly record");
        }
        // getId also returns null when there is no description, because the key name is then null.
        if (this.getId() == null) {
            throw new java.lang.UnsupportedOperationException("Failed to update/delete record with id=NULL");
        }
    }

    /*=================== Get/Set data methods ===========================*/

    @Override
    public boolean isEquals(EntityDTO entityDTO) {
        // Compares type id, key and each physical field of this record's description with
        // CommonUtils.isSameEmpty, skipping the updated-by and updated-time stamps, so two records
        // that differ only in those stamps count as equal. Fields present only in the other
        // record's map are not compared.
        List<String> ignoreFields = Arrays.asList(new String[]{FieldNameConstants.UPDATED_BY_ID, FieldNameConstants.UPDATED_TIME});
        if (!CommonUtils.isSame(this.getEntityTypeId(), entityDTO.getEntityTypeId())) return false;
        if (!CommonUtils.isSame(this.getKeyValue(), entityDTO.getKeyValue())) return false;
        for (String fieldName : this.entityDescription.getPhysicalFieldNames()) {
            if (!ignoreFields.contains(fieldName)
                    && !CommonUtils.isSameEmpty(this.get(fieldName), entityDTO.get(fieldName))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object get(String fieldName) {
        // Resolution order: a name containing "->" always goes to a join query; otherwise a key
        // present in the map wins, even when its value is null; then a linked field of the
        // description is resolved by join; anything else gives null. Example: get("Account->Name")
        // is lowercased to "account->name" and passed to getJoinedValue.
        if (fieldName == null) return null;
        String sysCaseFieldName = fieldName.toLowerCase();
        if (sysCaseFieldName.contains("->")) return getJoinedValue(sysCaseFieldName);
        if (this.fieldList.containsKey(sysCaseFieldName))
            return this.fieldList.get(sysCaseFieldName);
        EntityField entityField = Optional.ofNullable(this.entityDescription)
                .map(ed -> ed.getEntityField(sysCaseFieldName))
                .orElse(null);
        if (entityField != null && entityField.isLinkedField()) {
            Object calculatedValue = getJoinedValue(entityField.getLinkDefinition());
            // Caches the joined value in the map, so later calls return it without another query
            // until set removes it.
            this.putEntityFieldValue(entityField, calculatedValue);
            return calculatedValue;
        }
        return null;
    }

    /**
     * Возвращает значения полей группы
     *
     * @param fieldNames Список полей
     * @return Map с полями и их значениями
     */
    public Map<String, Object> getValues(Collection<String> fieldNames) {
        // Result keys keep the caller's spelling while the lookups go through get, so join paths
        // and linked fields are resolved as well. A null or empty collection gives an empty map.
        Map<String, Object> values = new HashMap<>();
        if (CommonUtils.isEmpty(fieldNames)) {
            return values;
        }
        fieldNames.forEach(fieldName -> values.put(fieldName, this.get(fieldName)));
        return values;
    }

    @Override
    public Boolean getAsBoolean(String fieldName) {
        // Each typed getter has the same shape: a null name gives null; otherwise the value from
        // get is converted by the matching CastUtils method.
        if (fieldName != null) {
            return CastUtils.getBooleanValue(this.get(fieldName));
        } else {
            return null;
        }
    }

    @Override
    public Boolean getAsBooleanNullSub(String fieldName, Boolean defaultValue) {
        // defaultValue is used only when the converted value is null.
        return CommonUtils.nullSub(this.getAsBoolean(fieldName), defaultValue);
    }

    @Override
    public Date getAsDateTime(String fieldName) {
        if (fieldName != null) {
            return CastUtils.getDateTimeValue(this.get(fieldName));
        } else {
            return null;
        }
    }

    @Override
    public Double getAsDouble(String fieldName) {
        if (fieldName != null) {
            return CastUtils.getDoubleValue(this.get(fieldName));
        } else {
            return null;
        }
    }

    @Override
    public Integer getAsInteger(String fieldName) {
        if (fieldName != null) {
            return CastUtils.getIntegerValue(this.get(fieldName));
        } else {
            return null;
        }
    }

    @Override
    public Long getAsLong(String fieldName) {
        if (fieldName != null) {
            return CastUtils.getLongValue(this.get(fieldName));
        } else {
            return null;
        }
    }

    @Override
    public String getAsString(String fieldName) {
        if (fieldName != null) {
            return CastUtils.getStringValue(this.get(fieldName));
        } else {
            return null;
        }
    }

    @Override
    public Time getAsTime(String fieldName) {
        if (fieldName != null) {
            return CastUtils.getTimeValue(this.get(fieldName));
        } else {
            return null;
        }
    }

    @Override
    public Timestamp getAsTimestamp(String fieldName) {
        if (fieldName != null) {
            return CastUtils.getTimestampValue(this.get(fieldName));
        } else {
            return null;
        }
    }

    @Override
    public String getShortName() {
        return this.getAsString(FieldNameConstants.SHORT_NAME);
    }

    /**
     * Возвращает дату и время создания записи
     *
     * @return дата и время создания записи
     */
    public Timestamp getCreatedTime() {
        return this.getAsTimestamp(FieldNameConstants.CREATED_TIME);
    }

    /**
     * Возвращает код пользователь который создал запись
     *
     * @return код пользователя создавшего запись
     */
    public Integer getCreatedById() {
        return this.getAsInteger(FieldNameConstants.CREATED_BY_ID);
    }

    /**
     * Возвращает дату и время когда произошли последнее изменение записи
     *
     * @return дата и время последнего изменения записи
     */
    public Timestamp getUpdatedTime() {
        return this.getAsTimestamp(FieldNameConstants.UPDATED_TIME);
    }

    /**
     * Код пользователя который внес последнее изменение записи
     *
     * @return код пользователя внесшего изменение записи
     */
    public Integer getUpdatedById() {
        return this.getAsInteger(FieldNameConstants.UPDATED_BY_ID);
    }

    @Override
    public List<Attachment> getAttachmentList(Integer fieldId) {
        return EntityAttachment.getAttachmentList(this.getEntityTypeId(), this.getKeyValue(), fieldId);
    }

    @Override
    public Integer getBaseEntityTypeId() {
        // Without a description this and the other description-derived getters return null.
        return Optional.ofNullable(this.entityDescription).
                map(EntityDescription::getBaseEntityTypeId).
                orElse(null);
    }

    @Override
    public DateTime getDateTime(String fieldName) {
        if (fieldName != null) {
            return CastUtils.getDateTime(this.get(fieldName));
        } else {
            return null;
        }
    }

    /**
     * @param fieldName Время какого поля вернуть
     * @param timeZone  TimeZone
     * @return DateTime
     */
    public DateTime getDateTimeWithTimeZone(String fieldName, String timeZone) {
        // A null name or a null stored value gives null before the conversion is tried, so
        // CastUtils never receives null here.
        return Optional.ofNullable(fieldName)
                .flatMap(fn -> Optional.ofNullable(this.get(fn)))
                .map(v -> CastUtils.getDateTimeWithTimeZone(v, timeZone))
                .orElse(null);
    }

    /**
     * @param fieldName Время какого поля вернуть
     * @return datetime
     */
    public DateTime getDateTimeWithUserTimeZone(String fieldName) {
        return Optional.ofNullable(fieldName)
                .flatMap(fn -> Optional.ofNullable(this.get(fn)))
                .map(CastUtils::getDateTimeWithUserTimeZone)
                .orElse(null);
    }

    @Override
    public String getDisplayTag() {
        // The title field comes from the current display view when one is set, otherwise the
        // display-name field. If the map lacks that field, the key field is used, e.g. display
        // name Task with key 42 gives Task "42". Without a description the raw map's text is
        // returned.
        StringBuilder sb = new StringBuilder();
        if (this.entityDescription != null) {
            String titleField = Optional.ofNullable(ContextUtils.getCurrentDisplayViewName())
                    .map(DisplayDescriptionHelper::getTitleFieldName)
                    .orElse(FieldNameConstants.DISPLAY_NAME);
            sb.append(this.entityDescription.getDisplayName()).append(" ");
            titleField = this.hasField(titleField) ? titleField : this.getKeyName();
            sb.append("\"").append(this.getAsString(titleField)).append("\"");
        } else {
            sb.append(this.fieldList);
        }
        return sb.toString();
    }

    @Override
    public String getDisplayValue(String fieldName) {
        // Only a non-empty String or Integer value on a described record is mapped through the
        // field format's lookup display; other types and empty values return their plain string
        // form. An unknown field name throws only in that lookup case.
        Object rValue = this.get(fieldName);
        String sValue = CastUtils.getStringValue(rValue);
        if (this.entityDescription != null && !CommonUtils.isEmpty(rValue)) {
            if (rValue instanceof String || rValue instanceof Integer) {
                EntityField eField = this.entityDescription.getEntityFieldOrThrowException(fieldName);
                FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());
                return CastUtils.getStringValue(fFormat.getLookupValueDisplay(sValue));
            }
        }
        return sValue;
    }

    @Override
    public Integer getEntityTypeId() {
        return Optional.ofNullable(this.entityDescription).
                map(EntityDescription::getEntityTypeId).
                orElse(null);
    }

    @Override
    public Map<String, Object> getFieldList() {
        return fieldList;
    }

    @Override
    public Set<String> getFieldNames() {
        // Returns the live key set of the map, so removing a name from it removes the field from
        // the record.
        if (this.fieldList == null) {
            this.fieldList = new HashMap<>();
        }
        return this.fieldList.keySet();
    }

    @Override
    public Integer getId() {
        // The key field name comes from the description, so a record without one always reports a
        // null id.
        return this.getAsInteger(this.getKeyName());
    }

    @Override
    public String getInfo() {
        return "Record " + this.getTableName() + " (" + this.getEntityTypeId() + ") #" + this.getKeyValue();
    }

    @Override
    public List<Integer> getIntegerArray(String fieldName) {
        return CastUtils.getIntegerArray(this.get(fieldName));
    }

    private Object getJoinedValue(String joinDefinition) {
        // Without a description the local field cannot be resolved, so a warning is logged and
        // null returned.
        if (this.entityDescription == null) {
            log.warn("Невозможно получить значение по определению соединения "
                    + joinDefinition + ": описание сущности не задано, entityTypeId is null, return null");
            return null;
        }
        // getJoinKeyFieldPairByFirst splits the definition into a local field, the pair's key, and
        // a field of the lookup entity, the pair's value.
        Pair<String, String> jPair = QueryBuilderHelper.getJoinKeyFieldPairByFirst(joinDefinition);
        String fieldName = jPair.getKey();
        EntityField entityField = this.entityDescription.getEntityFieldOrThrowException(fieldName);
        // The local value is read through get, so it may itself be a resolved linked value, and is
        // cast to the field's system type; a null result means no query runs.
        Object fieldValue = CastUtils.toType(this.get(fieldName), entityField.getSystemDataType());
        if (fieldValue == null) return null;
        FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getFieldFormatId());
        // Only fields whose format follows a lookup-entity pattern can be joined; any other format
        // throws ServerException.
        if (fieldFormat.isLookupEntityPattern()) {
            String joinedField = jPair.getValue();
            // Selects from the lookup entity the rows whose lookup field equals the local value
            // and asks getMap for the lookup field and the joined field.
            Map<Object, Object> valMap = QueryUtils.select()
                    .from(fieldFormat.getLookupEntity())
                    .where(fieldFormat.getLookupField() + "=:lfieldval")
                    .bind("lfieldval", fieldValue)
                    .getMap(fieldFormat.getLookupField(), joinedField);
            if (valMap != null && !valMap.isEmpty()) {
                // The first value of the returned map is used; a null or empty map falls through
                // to null.
                return new ArrayList<>(valMap.values()).get(0);
            }
        } else {
            throw new ServerException("Невозможно получить значение по определению соединения "
                    + joinDefinition + ": поле " + fieldName + " не ссылается на другую таблицу");
        }
        return null;
    }

    @Override
    public String getKeyName() {
        return Optional.ofNullable(this.entityDescription).
                map(EntityDescription::getKeyFieldName).
                orElse(null);
    }

    @Override
    public Integer getKeyValue() {
        return this.getId();
    }

    @Override
    public List<String> getStringArray(String fieldName) {
        return CastUtils.getStringArray(this.get(fieldName));
    }

    @Override
    public String getTableName() {
        return Optional.ofNullable(this.entityDescription).
                map(EntityDescription::getTableName).
                orElse(null);
    }

    @Override
    public String getTag() {
        // Joins type id and key with a colon; a missing part prints as "null", so a new record of
        // type 12 gives "12:null".
        return EntityDTO.getTag(this.getEntityTypeId(), this.getKeyValue());
    }

    @Override
    public Integer getWorkflowId() {
        return this.getAsInteger(FieldNameConstants.WORKFLOW_ID);
    }

    @Override
    public Integer getWorkflowStepId() {
        return this.getAsInteger(FieldNameConstants.WORKFLOW_STEP_ID);
    }

    @Override
    public Integer getWorkspaceId() {
        if (entityDescription != null) {
            return EntityDTO.getWorkspaceId(entityDescription, this);
        }
        return null;
    }

    @Override
    public Boolean hasField(String fieldName) {
        if (fieldName == null) return false;
        // Checks only keys present in the map, not the description, so a linked field not yet read
        // through get is not counted.
        return this.fieldList.containsKey(CommonUtils.toSystemCase(fieldName));
    }

    @Override
    public Boolean hasKeyValue() {
        return !CommonUtils.isEmpty(this.getKeyValue());
    }

    private void initFields(EntityDescription entityDescription) {
        this.entityDescription = entityDescription;
        // The description must be non-null.
        this.isReadOnly = entityDescription.isReadOnly();
        // Workflow is initialized before the other fields, so the workflow id and step exist
        // first.
        this.initializeWorkflow();
        // Поля workflow заполняются отдельно в initializeWorkflow
        entityDescription.getFieldList()
                .entrySet()
                .stream()
                .filter(entry -> !WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                .forEach((fieldName, eField) -> {
                    // Each non-virtual field outside the workflow set gets its default through
                    // putEntityFieldValue, which normalizes it for the field.
                    if (!eField.isVirtual()) {
                        this.putEntityFieldValue(eField, eField.getDefaultValue());
                    }
                });
        // The context workspace is applied only if the workspace field is still empty.
        this.setDefaultWorkspaceId();
    }

    private void initFields(EntityDescription entityDescription, Map<String, Object> fieldValueMap, @NotNull final Boolean setDefaultValue) {
        this.entityDescription = entityDescription;
        this.isReadOnly = entityDescription.isReadOnly();
        // The key is set first, read from fieldValueMap under the key field's SQL alias; without a
        // key field only a warning is logged. fieldValueMap must be non-null.
        EntityField keyEntityField = entityDescription.getKeyEntityField();
        if (keyEntityField != null) {
            this.putEntityFieldValue(keyEntityField, fieldValueMap.get(keyEntityField.getSqlAlias()));
        } else {
            log.warn("Key field not found for entityType: " + entityDescription.getSignature());
        }
        // Workflow fields are copied raw from fieldValueMap under their own names, then a constant
        // workflow is computed if the id is still empty.
        this.initializeWorkflow(fieldValueMap);
        // Поля workflow заполняются отдельно в initializeWorkflow
        entityDescription.getFieldList()
                .entrySet().stream()
                .filter(entry -> !WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                .forEach((fieldName, edField) -> {
                    if (!edField.isVirtual()) {
                        // Example: with setDefaultValue true, a field whose alias is absent from
                        // the map and whose default is 0 gets 0; with false it gets null. nullSub
                        // substitutes the default only for a null value.
                        Object fieldValue = fieldValueMap.get(edField.getSqlAlias());
                        if(setDefaultValue){
                            fieldValue = CommonUtils.nullSub(fieldValue, edField.getDefaultValue());
                        }
                        this.putEntityFieldValue(edField, fieldValue);
                    }
                });
        this.setDefaultWorkspaceId();
    }

    /**
     * Stores each entry raw with its key in system case and no normalization; a null map leaves
     * the record empty.
     */
    private void initFields(Map<String, Object> fieldValueMap) {
        this.entityDescription = null;
        this.isReadOnly = true;
        this.fieldList = new HashMap<>();
        if (fieldValueMap != null) {
            fieldValueMap.forEach(this::putRawFieldValue);
        }
    }

    private void initializeWorkflow() {
        initializeWorkflow(Collections.emptyMap());
    }

    /**
     * Called from both description-based initializers before the regular fields are filled.
     */
    private void initializeWorkflow(Map<String, Object> fieldValueMap) {
        this.initializeWorkflowFields(fieldValueMap);
        this.setConstantWorkflow();
    }

    public void resetWorkflow() {
        // Recalculates the workflow for writable records of workflow-enabled types regardless of
        // the current workflow id; the step is filled only when empty.
        if (!this.isReadOnly && this.entityDescription.isWorkflowOn()) {
            WorkflowCalculationType workflowCalculationType = this.entityDescription.getWorkflowCalculationType();
            calculateWorkflow(workflowCalculationType);
        }
    }

    private void setConstantWorkflow() {
        // At construction only the CONSTANT calculation runs, and only when the workflow id is
        // empty; other calculation types wait for resetWorkflow during insert.
        if (!this.isReadOnly && this.entityDescription.isWorkflowOn()) {
            if (CommonUtils.isEmpty(this.getWorkflowId())) {
                WorkflowCalculationType workflowCalculationType = this.entityDescription.getWorkflowCalculationType();
                if (WorkflowCalculationType.CONSTANT.equals(workflowCalculationType)) {
                    calculateWorkflow(workflowCalculationType);
                }
            }
        }
    }

    private void calculateWorkflow(WorkflowCalculationType workflowCalculationType) {
        // The calculation type writes the workflow fields into this record's live map. The
        // resulting workflow's first step is used when no step is set, and a workflow without a
        // first step throws NotFoundException.
        workflowCalculationType.setWorkflowFields(this, this.entityDescription, getFieldList());
        Workflow workflow = CacheManager.getInstance().getWorkflow(this.getWorkflowId());
        if (CommonUtils.isEmpty(this.getWorkflowStepId())) {
            Integer firstStepId = Optional.ofNullable(workflow.getFirstStepId()).orElseThrow(() -> new NotFoundException(
                    String.format("Для жизненного цикла %d, не задан первый шаг.", this.getWorkflowId())));
            this.setWorkflowStepId(firstStepId);
        }
    }

    private void initializeWorkflowFields(Map<String, Object> fieldValueMap) {
        // Copies only those required workflow names the map contains, storing them raw so the
        // name-to-id resolution in the workflow setters is not triggered.
        WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.stream()
                .filter(fieldValueMap::containsKey)
                .forEachOrdered(name -> this.putRawFieldValue(name, fieldValueMap.get(name)));
    }

    @Override
    public Boolean isActive() {
        // A null converted value counts as inactive.
        return this.getAsBooleanNullSub(FieldNameConstants.IS_ACTIVE, false);
    }

    @Override
    public Boolean isAuditOn() {
        return Optional.ofNullable(this.entityDescription).
                map(EntityDescription::isAuditOn).
                orElse(false);
    }

    @Override
    public Boolean isEmpty() {
        // True only for a null or empty map; a record holding only null values is not empty.
        return (this.fieldList == null || this.fieldList.isEmpty());
    }

    @Override
    public boolean isFieldEmpty(String fieldName) {
        return CommonUtils.isEmpty(get(fieldName));
    }

    @Override
    public Boolean isReadOnly() {
        return this.isReadOnly;
    }

    @Override
    public Boolean isSystemEntityType() {
        return this.getBaseEntityTypeId() != null &&
                CommonUtils.isSame(this.getBaseEntityTypeId(), EntityTypeUtils.BASE_SYSTEM_ET_ID);
    }

    protected Boolean isTextSearchOn() {
        return Optional.ofNullable(this.entityDescription).
                map(EntityDescription::isTextSearchOn).
                orElse(false);
    }

    @Override
    public Boolean isWorkflowOn() {
        return Optional.ofNullable(this.entityDescription).
                map(EntityDescription::isWorkflowOn).
                orElse(false);
    }

    @Override
    public void processTransition(Integer transitionId) {
        // Runs only for workflow-enabled types with a workflow id; otherwise the call does
        // nothing. Each call creates its own WorkflowEngine, as do the methods below.
        if (this.isWorkflowOn() && this.getWorkflowId() != null) {
            WorkflowEngine wfe = new WorkflowEngine(this.getWorkflowId());
            wfe.processTransition(transitionId, this);
        }
    }

    @Override
    public void processTransition(String transitionName) {
        if (this.isWorkflowOn() && this.getWorkflowId() != null) {
            WorkflowEngine wfe = new WorkflowEngine(this.getWorkflowId());
            wfe.processTransition(transitionName, this);
        }
    }

    public void resetTransitionsWaitList() {
        if (this.isWorkflowOn() && this.getWorkflowId() != null) {
            WorkflowEngine wfe = new WorkflowEngine(this.getWorkflowId());
            wfe.createTransitionsWaitList(this);
        }
    }

    @Override
    public void processTransitions() {
        if (this.isWorkflowOn() && this.getWorkflowId() != null) {
            WorkflowEngine wfe = new WorkflowEngine(this.getWorkflowId());
            wfe.processApprovedTransition(this);
        }
    }

    private void putRawFieldValue(String fieldName, Object fieldValue) {
        // A value equal to this marker string is stored as null, the same as in
        // putEntityFieldValue.
        if ("$>$>$".equals(fieldValue)) {
            fieldValue = null;
        }

        this.fieldList.put(CommonUtils.toSystemCase(fieldName), fieldValue);
    }

    private void putEntityFieldValue(EntityField entityField, Object fieldValue) {
        String fieldName = CommonUtils.toSystemCase(entityField.getFieldName());
        if ("$>$>$".equals(fieldValue)) {
            fieldValue = null;
        }
        // Workflow id and step go through their setters, which can resolve names to ids and also
        // write the step name; every other value is normalized for its field by DataUtils before
        // it is stored.
        if (FieldNameConstants.WORKFLOW_ID.equalsIgnoreCase(fieldName)) {
            this.setWorkflowId(fieldValue);
        } else if (FieldNameConstants.WORKFLOW_STEP_ID.equalsIgnoreCase(fieldName)) {
            this.setWorkflowStepId(fieldValue);
        } else {
            fieldValue = DataUtils.normalizeEntityFieldValue(entityField, fieldValue);
            this.fieldList.put(fieldName, fieldValue);
        }
    }

    /**
     * Удаляет поле из списка полей
     *
     * @param fieldName системное имя поля
     */
    private void removeFromFieldList(String fieldName) {
        if (fieldName != null)
            this.fieldList.remove(CommonUtils.toSystemCase(fieldName));
    }

    /**
     * Перезаписать поля из базы
     */
    @Override
    public void reload() {
        // Does nothing for a record without description or key.
        if (this.entityDescription == null || this.getKeyValue() == null) {
            return;
        }
        // Replaces description, map and read-only flag with the freshly read record's, discarding
        // unsaved changes; a null read leaves this record unchanged.
        EntityDTO entityDTO = DBFactory.getInstance().getCompositeTableDAO().getRecordByID(this.entityDescription, this.getKeyValue(), null);
        this.setData(entityDTO);
    }

    public void setAll(Map<String, Object> values) {
        // Applies entries in the map's iteration order through set, so clearing the dependents of
        // a later entry can remove a value set by an earlier entry in the same call.
        if (values == null || values.isEmpty()) return;
        values.forEach(this::set);
    }

    /**
     * Устанавливает значение поля с учетом зависимостей (см. {@link EntityDescription#getDependFields(String)})
     *
     * @param fieldName  {@link EntityField fieldName}
     * @param fieldValue значение
     */
    @Override
    public void set(String fieldName, Object fieldValue) {
        if (fieldName == null || fieldName.isEmpty()) return;
        try {
            // Names known to the description go through set(EntityField, Object); unknown names,
            // or any name when there is no description, are stored raw.
            EntityField entityField = Optional.ofNullable(this.entityDescription)
                    .map(ed -> ed.getEntityField(fieldName))
                    .orElse(null);
            if (entityField != null) {
                set(entityField, fieldValue);
            } else {
                putRawFieldValue(fieldName, fieldValue);
            }
        } catch (Exception e) {
            // Any failure, including from normalization or workflow lookup, is rethrown as
            // ServerException carrying the field name and value.
            ExceptionUtils.printFilteredStackTrace(e);
            throw new ServerException("Failed to set field "
                    + fieldName + "=" + fieldValue
                    + ": " + e.getClass().getName()
                    + " " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Устанавливает значение поля
     *
     * @param entityField {@link EntityField}
     * @param fieldValue  значение
     */
    @Override
    public void set(EntityField entityField, Object fieldValue) {
        if (entityField == null) {
            return;
        }
        // Cached values of dependent fields are dropped first, so get recomputes them from the new
        // value. Setting a linked field only removes its cached value, and the given value is
        // discarded.
        this.entityDescription.getDependFields(entityField.getFieldName()).forEach(this::removeFromFieldList);
        if (entityField.isLinkedField()) {
            removeFromFieldList(entityField.getFieldName());
        } else {
            this.putEntityFieldValue(entityField, fieldValue);
        }
    }

    /**
     * Вычислить значение поля IS_ACTIVE (по условию из описания таблицы)
     */
    @Override
    public void setActiveField() {
        // Without a description this returns before the finally block, so IS_ACTIVE is not
        // defaulted.
        if (this.entityDescription == null) {
            return;
        }
        try {
            // Evaluates the active condition with JavaInterpreter. Errors are only logged, and the
            // finally block sets IS_ACTIVE to true whenever it is still empty, including after a
            // failure or when there is no condition.
            if (!CommonUtils.isEmpty(this.entityDescription.getActiveCondition())) {
                this.set(FieldNameConstants.IS_ACTIVE, JavaInterpreter.evalCondition(this.entityDescription.getActiveCondition(), this, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("Ошибка при вычислении поля isActive: " + ExceptionUtils.getCauseMessage(e));
        } finally {
            this.setIfEmpty(FieldNameConstants.IS_ACTIVE, true);
        }
    }

    private void setData(EntityDTO entityDTO) {
        // Shares the other record's field map instead of copying it.
        if (entityDTO != null) {
            this.entityDescription = entityDTO.entityDescription;
            this.fieldList = entityDTO.getFieldList();
            this.isReadOnly = entityDTO.isReadOnly();
        }
    }

    private void setDefaultStepId() {
        Integer workflowId = this.getWorkflowId();
        // Example: step 7 is not in workflow 3, so a warning is logged and the default step's id
        // and name are written. If getStep returns null, setWorkflowStep writes nothing.
        if (this.isWorkflowOn() && workflowId != null) {
            Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
            Integer currentStepId = this.getWorkflowStepId();
            if (currentStepId == null || !workflow.hasStep(currentStepId)) {
                log.warn(
                        "Workflow StepId " + currentStepId + " is invalid for workflow " + workflowId + ", setDefaultStep: " + workflow.getDefaultStepId());
                this.setWorkflowStep(workflow.getStep(workflow.getDefaultStepId()));
            }
        }
    }

    private void setDefaultWorkspaceId() {
        // setIfEmpty keeps a workspace already present, e.g. one taken from fieldValueMap.
        setIfEmpty(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
    }

    /**
     * Когда в {@value FieldNameConstants#WORKFLOW_STEP_ID} передается null, сбрасываем к первому шагу workflow
     */
    private void setFirstStepId() {
        // Used by doInsert; the first step's id and name are written only when a workflow id
        // exists and the step id is null.
        if (isWorkflowOn() && this.getWorkflowId() != null && this.getWorkflowStepId() == null) {
            Workflow workflow = CacheManager.getInstance().getWorkflow(this.getWorkflowId());
            this.setWorkflowStep(workflow.getStep(workflow.getFirstStepId()));
        }
    }

    /**
     * Если значение поля еще не задано, устанавливает его
     *
     * @param fieldName     {@link EntityField fieldName}
     * @param newFieldValue значение
     */
    @Override
    public void setIfEmpty(String fieldName, Object newFieldValue) {
        // Emptiness is judged through get, so a linked field that resolves by join counts as
        // already set.
        if (CommonUtils.isEmpty(this.get(fieldName))) {
            this.set(fieldName, newFieldValue);
        }
    }

    @Override
    public void setReadOnly() {
        this.isReadOnly = true;
    }

    @Override
    public void setWorkflowId(Object workflowId) {
        // A read-only record keeps the value exactly as given.
        if (this.isReadOnly) {
            this.fieldList.put(FieldNameConstants.WORKFLOW_ID, workflowId);
            return;
        }
        // Нечисловое значение считается кратким именем workflow
        if (!CommonUtils.isEmpty(workflowId) && !CastUtils.isNumberContent(workflowId)) {
            // A non-numeric value is treated as a workflow short name and resolved to its id
            // through the cache, so "approval" is stored as that workflow's id.
            Integer intWorkflowId = CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.WORKFLOW, workflowId.toString());
            this.fieldList.put(FieldNameConstants.WORKFLOW_ID, intWorkflowId);
        } else {
            // Empty and numeric values are converted with getIntegerValue.
            this.fieldList.put(FieldNameConstants.WORKFLOW_ID, CastUtils.getIntegerValue(workflowId));
        }
    }

    @Override
    public void setWorkflowStepId(Object newStepIdOrName) {
        if (this.isReadOnly) {
            // A read-only record keeps the raw value; a null clears only the step id, leaving any
            // stored step name.
            this.fieldList.put(FieldNameConstants.WORKFLOW_STEP_ID, newStepIdOrName);
            return;
        }
        if (newStepIdOrName == null) {
            this.fieldList.put(FieldNameConstants.WORKFLOW_STEP_ID, null);
            return;
        }
        // With a workflow-enabled type and a workflow id, a number or a name is resolved to a
        // Step, and both its id and name are written.
        if (this.isWorkflowOn() && this.getWorkflowId() != null) {
            Workflow workflow = CacheManager.getInstance().getWorkflow(this.getWorkflowId());
            if (CastUtils.isNumberContent(newStepIdOrName)) {
                this.setWorkflowStep(workflow.getStep(CastUtils.getIntegerValue(newStepIdOrName)));
            } else {
                this.setWorkflowStep(workflow.getStep(newStepIdOrName.toString()));
            }
        } else {
            // Without a workflow, a numeric value is stored as an integer, while a name only adds
            // an ERROR message to the context and leaves the field unchanged.
            if (CastUtils.isNumberContent(newStepIdOrName)) {
                this.fieldList.put(FieldNameConstants.WORKFLOW_STEP_ID, CastUtils.getIntegerValue(newStepIdOrName));
            } else {
                String errorMsg = "Невозможно присвоить полю " + FieldNameConstants.WORKFLOW_STEP_ID
                        + " значение '" + newStepIdOrName + "'. "
                        + "Для автоматического вычисления id шага по его имени включите настройку '"
                        + "Используется Workflow"
                        + "' в EntityType " + this.getTableName();
                ContextUtils.addMessage(errorMsg, "ERROR");
            }
        }
    }

    private void setWorkflowStep(Step step) {
        // Writes the step id and its internal name together, so the two fields stay in step; a
        // null step writes nothing.
        if (step == null) return;
        this.fieldList.put(FieldNameConstants.WORKFLOW_STEP_ID, step.getStepId());
        this.fieldList.put(FieldNameConstants.WORKFLOW_STEP_NAME, step.getInternalName());
    }

    @Override
    public Map<String, Object> toMap(List<EntityField> fieldList) {
        // Keys use each EntityField's name as given, not system case. Values are cast to the
        // field's system type, and any value CommonUtils.isEmpty reports as empty becomes null. A
        // null list gives an empty map.
        Map<String, Object> dataMap = new HashMap<>();
        if (fieldList != null) {
            for (EntityField eField : fieldList) {
                Object fieldValue = CastUtils.toType(this.get(eField.getFieldName()), eField.getSystemDataType());
                if (CommonUtils.isEmpty(fieldValue)) fieldValue = null;
                dataMap.put(eField.getFieldName(), fieldValue);
            }
        }
        return dataMap;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EntityDTO [");
        if (this.isReadOnly) sb.append("READ_ONLY, ");
        if (this.entityDescription != null) {
            sb.append("tableName=").append(this.entityDescription.getTableName()).append(" (").append(this.entityDescription.getEntityTypeId())
            .append("), ");
            sb.append("keyFieldName=").append(this.getKeyName());
            // The id is appended only when a key name exists.
            if (this.getKeyName() != null) sb.append("=").append(this.getId());
            sb.append(", ");
        }
        sb.append("fieldList=").append(CommonUtils.join(this.fieldList.entrySet(), ", "));
        sb.append("]");
        return sb.toString();
    }

    public static String getTag(Integer entityTypeId, Integer entityId) {
        // Example: type 12 and record 345 give "12:345"; this is the format the String constructor
        // parses.
        return entityTypeId + ":" + entityId;
    }

    public static String getTag(EntityDTO entityDTO) {
        // A record that CommonUtils.isEmpty reports as empty gives null instead of a tag.
        if (CommonUtils.isEmpty(entityDTO)) return null;
        return EntityDTO.getTag(entityDTO.getEntityTypeId(), entityDTO.getId());
    }

    /**
     * Возвращает идентификатор рабочей области записи
     *
     * @param eDescription описание сущности. Если передается {@code null} - метод возвращает {@code null}
     * @param entityDTO    Данные сущности. Если передается {@code null} - метод возвращает {@code null}
     * @return id рабочей области, из поля {@code workspaceId}. Если его нет, рабочая область из описания сущности
     */
    public static Integer getWorkspaceId(EntityDescription eDescription, EntityDTO entityDTO) {
        if (eDescription == null) return null;
        if (CommonUtils.isEmpty(entityDTO)) return null;
        // When the description has a workspace field, the record's value is returned even if it is
        // null; otherwise the description's own workspace is used.
        if (eDescription.hasField(FieldNameConstants.WORKSPACE_ID)) {
            return entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        } else {
            return eDescription.getWorkspaceId();
        }
    }

    /**
     * Проверка версии записи
     * Если была удалена - исключение
     * Если запись в БД (oldRecord) обновлена позже, чем текущая (currentRecord) - исключение
     *
     * @param oldRecord     // запись из БД - прочитанная (проверка)
     * @param currentRecord // новая запись, дата необходимая из нее берется (обновляемая в процессе работы с БД)
     */
    private static void isExpired(EntityDTO oldRecord, EntityDTO currentRecord) {
        // Optimistic-lock check used by doUpdate and doDelete.
        if (CommonUtils.isEmpty(currentRecord)) return;
        // A null or empty re-read means the stored row was deleted after this record was read.
        if (CommonUtils.isEmpty(oldRecord)) {
            throw new UnsupportedOperationException("Обновляемая запись была удалена с момента считывания.");
        } else {
            Timestamp oldUpdatedTime = oldRecord.getAsTimestamp(FieldNameConstants.UPDATED_TIME);
            Timestamp crrUpdatedTime = currentRecord.getAsTimestamp(FieldNameConstants.UPDATED_TIME);
            // Fails when the stored row has an updated time and this copy has none or an earlier
            // one. Example: stored getTime 2000, copy 1500, so it fails; equal values pass, and a
            // stored row without an updated time always passes.
            if (Objects.nonNull(oldUpdatedTime) && (Objects.isNull(crrUpdatedTime) || (oldUpdatedTime.getTime() > crrUpdatedTime.getTime()))) {
                log.info("Record " + currentRecord.getTag()
                        + " has been updated since read. Database time (oldrecord): "
                        + oldUpdatedTime
                        + ", Client time (record): " + (Objects.nonNull(crrUpdatedTime)
                        ? crrUpdatedTime : "Doesn't set"));
                // The exception names the user in the stored updated-by field, or UNKNOWN when
                // that field is empty.
                String userName = "UNKNOWN";
                if (!oldRecord.isFieldEmpty(FieldNameConstants.UPDATED_BY_ID)) {
                    User user = CacheManager.getInstance().getUser(oldRecord.getAsInteger(FieldNameConstants.UPDATED_BY_ID));
                    userName = user.getFullName();
                }
                throw new UpdatedBeforeReadException(userName, crrUpdatedTime, oldUpdatedTime);
            }
        }

    }

}

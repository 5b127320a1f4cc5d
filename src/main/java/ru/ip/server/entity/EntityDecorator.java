/*
 * Wraps an EntityDTO held in the record field and implements EntityInterface by forwarding each
 * call to it unchanged. A subclass that overrides one method changes only that operation, and the
 * rest behave exactly like the wrapped record. The decorator keeps no state besides that
 * reference: reads, writes, persistence, workflow transitions and attachments all act on the same
 * EntityDTO, and getRecord hands that object out. The three static methods ignore the record and
 * forward to EntityDTO's static helpers.
 */
package ru.ip.server.entity;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;

/**
 * Class used for decorate input DTO.
 *
 */
public class EntityDecorator implements EntityInterface {

    /**
     * Nothing here assigns it. It must be set, by a subclass or other code in this package, before
     * any instance method is called, since each one dereferences it and throws
     * NullPointerException while it is null.
     */
    protected EntityDTO record;

    /**
     * Returns the wrapped object itself, so changes made through it and through this decorator
     * land on the same instance.
     */
    public EntityDTO getRecord() {
        return record;
    }

    /**
     * All four addAttachment overloads pass their arguments straight through, so field resolution
     * and any upload happen in the record.
     */
    @Override
    public void addAttachment(Integer fieldId, Integer attachmentId) {
        record.addAttachment(fieldId, attachmentId);
    }

    @Override
    public void addAttachment(Integer fieldId, String fileName, byte[] data) {
        record.addAttachment(fieldId, fileName, data);
    }

    @Override
    public void addAttachment(String fieldName, Integer attachmentId) {
        record.addAttachment(fieldName, attachmentId);
    }

    @Override
    public void addAttachment(String fieldName, String fileName, byte[] data) {
        record.addAttachment(fieldName, fileName, data);
    }

    /**
     * Returns the record's copy, an EntityDTO and not a new decorator, so overrides in a subclass
     * do not carry over to the clone.
     */
    @Override
    public EntityDTO clone() {
        return record.clone();
    }

    /**
     * doDelete, doInsert and doUpdate act on the wrapped record, and the decorator adds no checks
     * of its own.
     */
    @Override
    public void doDelete() {
        record.doDelete();
    }

    @Override
    public void doInsert() {
        record.doInsert();
    }

    @Override
    public void doUpdate() {
        record.doUpdate();
    }

    @Override
    public void checkUpdatable() {
        record.checkUpdatable();
    }

    /**
     * The parameter is an EntityDTO, so to compare two decorators pass the other one's
     * getRecord().
     */
    @Override
    public boolean isEquals(EntityDTO entityDTO) {
        return record.isEquals(entityDTO);
    }

    @Override
    public Object get(String fieldName) {
        return record.get(fieldName);
    }

    @Override
    public Boolean getAsBoolean(String fieldName) {
        return record.getAsBoolean(fieldName);
    }

    /**
     * The null substitution described on EntityInterface is left entirely to the record, and the
     * default is passed on unchanged.
     */
    @Override
    public Boolean getAsBooleanNullSub(String fieldName, Boolean defaultValue) {
        return record.getAsBooleanNullSub(fieldName, defaultValue);
    }

    @Override
    public Date getAsDateTime(String fieldName) {
        return record.getAsDateTime(fieldName);
    }

    @Override
    public Double getAsDouble(String fieldName) {
        return record.getAsDouble(fieldName);
    }

    @Override
    public Integer getAsInteger(String fieldName) {
        return record.getAsInteger(fieldName);
    }

    @Override
    public Long getAsLong(String fieldName) {
        return record.getAsLong(fieldName);
    }

    @Override
    public String getAsString(String fieldName) {
        return record.getAsString(fieldName);
    }

    @Override
    public Time getAsTime(String fieldName) {
        return record.getAsTime(fieldName);
    }

    @Override
    public Timestamp getAsTimestamp(String fieldName) {
        return record.getAsTimestamp(fieldName);
    }

    @Override
    public String getShortName() {
        return record.getShortName();
    }

    @Override
    public List<Attachment> getAttachmentList(Integer fieldId) {
        return record.getAttachmentList(fieldId);
    }

    @Override
    public Integer getBaseEntityTypeId() {
        return record.getBaseEntityTypeId();
    }

    @Override
    public DateTime getDateTime(String fieldName) {
        return record.getDateTime(fieldName);
    }

    @Override
    public String getDisplayTag() {
        return record.getDisplayTag();
    }

    @Override
    public String getDisplayValue(String fieldName) {
        return record.getDisplayValue(fieldName);
    }

    @Override
    public Integer getEntityTypeId() {
        return record.getEntityTypeId();
    }

    @Override
    public Map<String, Object> getFieldList() {
        return record.getFieldList();
    }

    @Override
    public Set<String> getFieldNames() {
        return record.getFieldNames();
    }

    @Override
    public Integer getId() {
        return record.getId();
    }

    @Override
    public String getInfo() {
        return record.getInfo();
    }

    @Override
    public List<Integer> getIntegerArray(String fieldName) {
        return record.getIntegerArray(fieldName);
    }

    @Override
    public String getKeyName() {
        return record.getKeyName();
    }

    @Override
    public Integer getKeyValue() {
        return record.getKeyValue();
    }

    @Override
    public List<String> getStringArray(String fieldName) {
        return record.getStringArray(fieldName);
    }

    @Override
    public String getTableName() {
        return record.getTableName();
    }

    @Override
    public String getTag() {
        return record.getTag();
    }

    @Override
    public Integer getWorkflowId() {
        return record.getWorkflowId();
    }

    @Override
    public Integer getWorkflowStepId() {
        return record.getWorkflowStepId();
    }

    @Override
    public Integer getWorkspaceId() {
        return record.getWorkspaceId();
    }

    @Override
    public Boolean hasField(String fieldName) {
        return record.hasField(fieldName);
    }

    @Override
    public Boolean hasKeyValue() {
        return record.hasKeyValue();
    }

    @Override
    public Boolean isActive() {
        return record.isActive();
    }

    @Override
    public Boolean isAuditOn() {
        return record.isAuditOn();
    }

    @Override
    public Boolean isEmpty() {
        return record.isEmpty();
    }

    @Override
    public boolean isFieldEmpty(String fieldName) {
        return record.isFieldEmpty(fieldName);
    }

    @Override
    public Boolean isReadOnly() {
        return record.isReadOnly();
    }

    @Override
    public Boolean isSystemEntityType() {
        return record.isSystemEntityType();
    }

    public Boolean isTextSearchOn() {
        return record.isTextSearchOn();
    }

    @Override
    public Boolean isWorkflowOn() {
        return record.isWorkflowOn();
    }

    /**
     * Transitions run on the wrapped record, so getWorkflowStepId afterwards reads from that same
     * object.
     */
    @Override
    public void processTransition(Integer transitionId) {
        record.processTransition(transitionId);
    }

    @Override
    public void processTransition(String transitionName) {
        record.processTransition(transitionName);
    }

    @Override
    public void processTransitions() {
        record.processTransitions();
    }

    /**
     * No field values are cached here, so getters called after reload read whatever the record now
     * holds.
     */
    @Override
    public void reload() {
        record.reload();
    }

    @Override
    public void set(String fieldName, Object fieldValue) {
        record.set(fieldName, fieldValue);
    }

    @Override
    public void set(EntityField entityField, Object fieldValue) {
        record.set(entityField, fieldValue);
    }

    @Override
    public void setActiveField() {
        record.setActiveField();
    }

    @Override
    public void setIfEmpty(String fieldName, Object newFieldValue) {
        record.setIfEmpty(fieldName, newFieldValue);
    }

    @Override
    public void setReadOnly() {
        record.setReadOnly();
    }

    @Override
    public void setWorkflowId(Object workflowId) {
        record.setWorkflowId(workflowId);
    }

    @Override
    public void setWorkflowStepId(Object newStepIdOrName) {
        record.setWorkflowStepId(newStepIdOrName);
    }

    @Override
    public Map<String, Object> toMap(List<EntityField> fieldList) {
        return record.toMap(fieldList);
    }

    /**
     * Forwarding toString makes logging and string concatenation show the wrapped record's text
     * instead of Object's default.
     */
    @Override
    public String toString() {
        return record.toString();
    }

    /**
     * These static helpers delegate to EntityDTO's statics and never touch the record field, so
     * they work without an instance.
     */
    public static String getTag(Integer entityTypeId, Integer entityId) {
        return EntityDTO.getTag(entityTypeId, entityId);
    }

    public static String getTag(EntityDTO record) {
        return EntityDTO.getTag(record);
    }

    public static Integer getWorkspaceId(EntityDescription eDescription, EntityDTO record) {
        return EntityDTO.getWorkspaceId(eDescription, record);
    }
}

/*
 * Declares the operations an entity record exposes: field access with typed conversions,
 * persistence, attachment links, workflow state and transitions, and metadata such as type ids,
 * key and tag. EntityDecorator implements it by forwarding every method to an EntityDTO.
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

public interface EntityInterface {

    /**
     * Attachments can be linked by field id or by field name, each either to an existing
     * attachment id or to a new file given as name and bytes.
     */
    void addAttachment(Integer fieldId, Integer attachmentId);

    void addAttachment(Integer fieldId, String fileName, byte[] data);

    void addAttachment(String fieldName, Integer attachmentId);

    void addAttachment(String fieldName, String fileName, byte[] data);

    /**
     * Declared to return EntityDTO, so clone yields an EntityDTO whatever the implementing class
     * is.
     */
    EntityDTO clone();

    void doDelete();

    void doInsert();

    void doUpdate();

    void checkUpdatable();

    /**
     * Takes an EntityDTO rather than an EntityInterface, so decorated records must be unwrapped
     * before comparison.
     */
    boolean isEquals(EntityDTO entityDTO);

    Object get(String fieldName);

    Boolean getAsBoolean(String fieldName);

    /**
     * If field value is NULL or field not found for current entity - should return the given substitution.
     */
    Boolean getAsBooleanNullSub(String fieldName, Boolean defaultValue);

    Date getAsDateTime(String fieldName);

    Double getAsDouble(String fieldName);

    Integer getAsInteger(String fieldName);

    Long getAsLong(String fieldName);

    String getAsString(String fieldName);

    Time getAsTime(String fieldName);

    Timestamp getAsTimestamp(String fieldName);

    String getShortName();

    List<Attachment> getAttachmentList(Integer fieldId);

    Integer getBaseEntityTypeId();

    DateTime getDateTime(String fieldName);

    String getDisplayTag();

    String getDisplayValue(String fieldName);

    Integer getEntityTypeId();

    Map<String, Object> getFieldList();

    Set<String> getFieldNames();

    Integer getId();

    String getInfo();

    List<Integer> getIntegerArray(String fieldName);

    String getKeyName();

    Integer getKeyValue();

    List<String> getStringArray(String fieldName);

    String getTableName();

    String getTag();

    Integer getWorkflowId();

    Integer getWorkflowStepId();

    Integer getWorkspaceId();

    Boolean hasField(String fieldName);

    Boolean hasKeyValue();

    Boolean isActive();

    Boolean isAuditOn();

    Boolean isEmpty();

    /**
     * Returns a primitive boolean, unlike the Boolean wrappers used by the other is-checks.
     */
    boolean isFieldEmpty(String fieldName);

    Boolean isReadOnly();

    Boolean isSystemEntityType();

    Boolean isWorkflowOn();

    void processTransition(Integer transitionId);

    void processTransition(String transitionName);

    void processTransitions();

    void reload();

    void set(String fieldName, Object fieldValue);

    void set(EntityField entityField, Object fieldValue);

    void setActiveField();

    void setIfEmpty(String fieldName, Object newFieldValue);

    void setReadOnly();

    void setWorkflowId(Object workflowId);

    void setWorkflowStepId(Object newStepIdOrName);

    Map<String, Object> toMap(List<EntityField> fieldList);

    /**
     * Redeclaring toString imposes nothing on implementers, since every class already inherits it
     * from Object.
     */
    String toString();
}

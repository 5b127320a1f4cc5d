/*
 * Immutable holder for the four ids that identify one entity-attachment link: entity type, entity
 * instance, entity field and attachment. All fields are final and set only by the constructor, and
 * getters return them as given, nulls included.
 */
package ru.ip.server.entity;

public class EntityAttachmentDTO {

    private final Integer entityTypeId;

    private final Integer entityId;

    private final Integer entityFieldId;

    private final Integer attachmentId;

    public EntityAttachmentDTO(Integer entityTypeId, Integer entityId, Integer entityFieldId, Integer attachmentId) {
        this.entityTypeId = entityTypeId;
        this.entityId = entityId;
        this.entityFieldId = entityFieldId;
        this.attachmentId = attachmentId;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public Integer getEntityFieldId() {
        return entityFieldId;
    }

    public Integer getAttachmentId() {
        return attachmentId;
    }
}

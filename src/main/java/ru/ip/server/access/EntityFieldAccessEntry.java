/*
 * Holds one access-map row for a field and workflow step, with three flags that EntityFieldAccess
 * combines across rows.
 */
package ru.ip.server.access;

public class EntityFieldAccessEntry {
    private final Integer entityFieldId;
    private final Integer workflowStepId;
    /**
     * The flags are Boolean objects that EntityFieldAccess unboxes, so the factory passes false in
     * place of missing column values.
     */
    private final Boolean isHidden;
    private final Boolean isReadOnly;
    private final Boolean isRequired;

    public EntityFieldAccessEntry(Integer entityFieldId, Integer workflowStepId,
                                  Boolean isHidden, Boolean isReadOnly, Boolean isRequired) {
        this.entityFieldId = entityFieldId;
        this.workflowStepId = workflowStepId;
        this.isHidden = isHidden;
        this.isReadOnly = isReadOnly;
        this.isRequired = isRequired;
    }

    public Integer getEntityFieldId() {
        return entityFieldId;
    }

    public Integer getWorkflowStepId() {
        return workflowStepId;
    }

    public Boolean getHidden() {
        return isHidden;
    }

    public Boolean getReadOnly() {
        return isReadOnly;
    }

    public Boolean getRequired() {
        return isRequired;
    }
}

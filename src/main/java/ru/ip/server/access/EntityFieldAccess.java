/*
 * Combines all the access entries for one entity field at one workflow step into single hidden,
 * read-only and required flags. EntityFieldAccessFactory builds it from active map rows, and each
 * flag is true only when every entry agrees.
 */
package ru.ip.server.access;

import java.util.List;

import ru.ip.server.utils.CommonUtils;

public class EntityFieldAccess {
    private final Integer entityFieldId;
    private final Integer workflowStepId;
    private final List<EntityFieldAccessEntry> accessList;

    public EntityFieldAccess(Integer entityFieldId, Integer workflowStepId, List<EntityFieldAccessEntry> accessList) {
        this.entityFieldId = entityFieldId;
        this.workflowStepId = workflowStepId;
        this.accessList = accessList;
    }

    public Integer getEntityFieldId() {
        return entityFieldId;
    }

    public Integer getWorkflowStepId() {
        return workflowStepId;
    }

    public List<EntityFieldAccessEntry> getAccessList() {
        return accessList;
    }

    /**
     * Returns true only when every entry is hidden. With entries hidden=true and hidden=false the
     * result is false, and a list that CommonUtils.isEmpty reports as empty also gives false.
     */
    public Boolean isHidden() {
        if (CommonUtils.isEmpty(accessList)) return false;
        for (EntityFieldAccessEntry entityFieldAccessEntry : accessList) {
            if (!entityFieldAccessEntry.getHidden()) return false;
        }
        return true;
    }

    /**
     * Uses the same all-entries rule as isHidden, applied to the read-only flag.
     */
    public Boolean isReadOnly() {
        if (CommonUtils.isEmpty(accessList)) return false;
        for (EntityFieldAccessEntry entityFieldAccessEntry : accessList) {
            if (!entityFieldAccessEntry.getReadOnly()) return false;
        }
        return true;
    }

    /**
     * Uses the same all-entries rule, applied to the required flag.
     */
    public Boolean isRequired() {
        if (CommonUtils.isEmpty(accessList)) return false;
        for (EntityFieldAccessEntry entityFieldAccessEntry : accessList) {
            if (!entityFieldAccessEntry.getRequired()) return false;
        }
        return true;
    }

    /**
     * True exactly when the three flag methods above return false because the list is empty.
     */
    public boolean isEmpty() {
        return CommonUtils.isEmpty(accessList);
    }
}

/*
 * Maintains workflow caches for five workflow-related tables through one updater. Create and
 * update refresh WorkflowCache and TransitionCache, but only when the row carries a non-empty
 * "workflowId", and creation of a "Workflow" row itself is skipped. Deletion has no such filter
 * and evicts from WorkflowCache, TransitionRuleCache and TransitionCache.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.TransitionCache;
import ru.ip.server.cache.TransitionRuleCache;
import ru.ip.server.cache.WorkflowCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

/**
 * @see WorkflowCache
 * @see TransitionCache
 * @see TransitionRuleCache
 */
public final class WorkflowCacheUpdater extends CacheUpdaterClass {

    public WorkflowCacheUpdater() {
        super(Stream.of(
                "Workflow",
                "workflowstep",
                "workflowtransition",
                "entityworkflow",
                "workflowtransitionaccess"
        ).collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        if (isWorkflowEntity(entity)) {
            // для только что созданного бизнес процесса кэш не обновляется
            return;
        }

        // For example, a new "workflowstep" row whose "workflowId" is empty reaches no cache.
        if (workflowIdIsEmpty(entity)) {
            return;
        }

        update(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        // Update has no table check, so an updated "Workflow" row is refreshed if it carries a
        // "workflowId".
        if (workflowIdIsEmpty(entity)) {
            return;
        }

        update(entity);
    }

    /**
     * Delete is never filtered by table or workflowId.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        WorkflowCache.getInstance().removeByEntity(entity);
        TransitionRuleCache.getInstance().removeByEntity(entity);
        TransitionCache.getInstance().removeByEntity(entity);
    }

    /**
     * Case-insensitive, so "workflow" or "WORKFLOW" as the table name also match.
     */
    private boolean isWorkflowEntity(EntityDTO aEntity) {
        return aEntity.getTableName().equalsIgnoreCase("Workflow");
    }

    private boolean workflowIdIsEmpty(EntityDTO aEntity) {
        return CommonUtils.isEmpty(aEntity.getAsInteger("workflowId"));
    }

    private void update(EntityDTO aEntity) {
        WorkflowCache.getInstance().refreshByEntity(aEntity);
        TransitionCache.getInstance().refreshByEntity(aEntity);
    }

}

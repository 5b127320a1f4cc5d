/*
 * Runs a cached rule's script against one record, which is loaded by entity type and id when the
 * task executes. Both constructors keep only the ids, and validate requires all three ids to be
 * present.
 */
package ru.ip.server.threadpool;

import javax.validation.constraints.NotNull;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

public class RunnableRule extends RunnableTask{
    private final Integer ruleId;
    private final Integer entityTypeId;
    private final Integer entityId;

    public RunnableRule(@NotNull Integer ruleId, @NotNull Integer entityTypeId, @NotNull Integer entityId) {
        this.ruleId = ruleId;
        this.entityTypeId = entityTypeId;
        this.entityId = entityId;
    }

    public RunnableRule(@NotNull Integer ruleId, @NotNull EntityDTO entityDTO) {
        this.ruleId = ruleId;
        this.entityTypeId = entityDTO.getEntityTypeId();
        this.entityId = entityDTO.getId();
    }

    @Override
    protected void runTask() {
        // The rule is resolved from the cache at run time, not at submission, so it reflects the
        // cache contents at the moment the task runs.
        Rule rule = CacheManager.getInstance().getRule(ruleId);
        EntityDTO entityDTO = QueryUtils.getRecordById(entityTypeId, entityId);
        // The freshly loaded record is passed as both arguments.
        rule.evalScript(entityDTO, entityDTO);
    }

    @Override
    protected void validate() {
        ValidationUtils.validateNotNull(ruleId, "ID запускаемого правила не задано");
        ValidationUtils.validateNotNull(entityTypeId, "Код сущности не задан");
        ValidationUtils.validateNotNull(entityId, "ID записи не задано");
    }

    @Override
    public String toString() {
        return "RunnableRule{" +
                "ruleId=" + ruleId +
                ", entityTypeId=" + entityTypeId +
                ", entityId=" + entityId +
                ", workspaceId=" + workspaceId +
                '}';
    }
}

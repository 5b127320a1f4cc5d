/*
 * Blocks deletion of a workflow step while any workflow transition still starts or ends at it; the
 * insert and update hooks do nothing.
 */
package ru.ip.server.logic.system;

import java.util.List;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "workflowstep")
public class WorkflowStepSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO stepDTO) {
    }

    @Override
    public void afterInsert(EntityDTO stepDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO stepDTO, EntityDTO oldRecord) {
    }

    @Override
    public void afterUpdate(EntityDTO stepDTO, EntityDTO oldRecord) {}

    @Override
    public void beforeDelete(EntityDTO step) {
        // Collects the short names of transitions whose from_wf_step_id or to_wf_step_id equals
        // the step's key. A non-empty result aborts the delete and lists those names in the error,
        // so the transitions must be removed first.
        List<String> transitionsShortNames = QueryUtils.select("shortname")
                .from("workflowtransition")
                .where("from_wf_step_id = " + step.getKeyValue() + " or to_wf_step_id = " + step.getKeyValue())
                .getStringList();
        if (!CommonUtils.isEmpty(transitionsShortNames)) {
            throw new ValidationException("Удаление шага шага с id: " + step.getKeyValue() + "," +
                    "который участвует в переходах: " + String.join(",", transitionsShortNames) +
                    ", невозможно. Сначала удалите переходы.");
        }
    }

}

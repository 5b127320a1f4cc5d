/*
 * Handles workflow records. Insert and update pass the record to WorkflowUtils.setWorkflowId.
 * Delete first detaches every data table whose workflowid field defaults to this workflow, then
 * deletes the workflow's transitions and then its steps one record at a time with doDelete, and
 * finally bulk-deletes its transition access rows. Transitions go before steps, which matches the
 * step delete check in this package that refuses a step still used by a transition.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.WorkflowUtils;

@SystemTableName(name = "Workflow")
public class WorkflowSystemLogic implements SystemLogicInterface {
    /**
     * Unmodifiable list of the workflow id, step id and step name field names, the same three
     * fields that are cleared on each record when a workflow is detached.
     */
    public static final List<String> IS_WORKFLOW_ON_REQUIRED_FIELDS = Collections.unmodifiableList(Arrays.asList(FieldNameConstants.WORKFLOW_ID, FieldNameConstants.WORKFLOW_STEP_ID, FieldNameConstants.WORKFLOW_STEP_NAME));
    public static final String CALCULATED_WORKFLOW_VAR = "workflowIdOrName";

    @Override
    public void beforeInsert(EntityDTO obj) {
        WorkflowUtils.setWorkflowId(obj);
    }

    @Override
    public void afterInsert(EntityDTO obj) {
    }

    @Override
    public void beforeUpdate(EntityDTO obj, EntityDTO oldRecord) {
        beforeInsert(obj);
    }

    @Override
    public void afterUpdate(EntityDTO obj, EntityDTO oldRecord) {}

    @Override
    public void beforeDelete(EntityDTO obj) {
        // Detaching runs first, while the field defaults still name this workflow, because the
        // table lookup finds tables through those defaults.
        cleanTablesDataFromWorkflow(obj.getKeyValue());
        QueryUtils.getRecordList("workflowtransition", "workflow_id = " + obj.getKeyValue()).forEach(EntityDTO::doDelete);
        QueryUtils.getRecordList("workflowstep", "workflow_id = " + obj.getKeyValue()).forEach(EntityDTO::doDelete);
        QueryUtils.deleteRecords("workflowtransitionaccess", "workflow_id = " + obj.getKeyValue());
    }

    /**
     * При удаление воркфлоу, эта функция удаляет все записи workflowId перехода,
     * workfflowStepId  из всех таблиц, где они есть. И также изменяет isWorkflowOn,
     * defaultValue полей workflowId и workflowStepId
     */
    private void cleanTablesDataFromWorkflow(Integer workflowKeyValue) {
        // The subquery selects entity type ids that have a workflowid field whose default value is
        // this workflow's key; for key 7 it matches default_value '7'. It is reused by both
        // lookups below.
        String ids = "(select et.entitytype_id from system.ipentitytype as et \n" +
                "join system.ipentityfield as ef on ef.entitytype_id  = et.entitytype_id \n" +
                "where ef.field_name = 'workflowid' and ef.default_value = '" + workflowKeyValue + "')";
        List<EntityDTO> tables = QueryUtils.getRecordList("ENTITYTYPE", "entitytype_id in " + ids);

        tables.stream().map(table -> table.getAsString("tablename")).forEach(name -> {
            // Every record of the table is cleared, not only records that were in this workflow.
            List<EntityDTO> recordList = QueryUtils.select().from(name).getRecordList();
            recordList.forEach(entityDTO -> {
                entityDTO.set(FieldNameConstants.WORKFLOW_ID, null);
                entityDTO.set(FieldNameConstants.WORKFLOW_STEP_ID, null);
                entityDTO.set(FieldNameConstants.WORKFLOW_STEP_NAME, null);
            });
            BatchWriteUtils.updateRecords(name, recordList);
        });

        // The subquery runs again here and still matches, because the defaults are reset only
        // inside this step, after the data has been cleared.
        List<EntityDTO> workflowFields = QueryUtils.getRecordList("ENTITYFIELD", "field_name in ('workflowId', 'workflowStepId') and entitytype_id in " + ids);
        workflowFields.forEach(field -> {
            field.set("defaultValue", null);
            field.doUpdate();
        });

        // Uses the table list fetched at the start, so the flag is switched off even though the
        // defaults that found these tables are now null.
        tables.forEach(table -> {
            table.set("isWorkflowOn", false);
            table.doUpdate();
        });
    }
}

/*
 * Rebuilds the entitytransitionwait rows, which list pending workflow transitions per record. The
 * entry points narrow step by step: from a workspace to its active, concrete, workflow-enabled
 * entity types, then to each distinct workflow used in a type's main table. For each workflow, the
 * existing wait rows for that entity type and the workflow's steps are deleted first. Then every
 * record of that workflow sitting on a step with outgoing transitions is scrolled through, and new
 * wait rows are inserted for its transitions that have an access list. Errors are logged per
 * workflow and per record, so one failure does not stop the rest.
 */
package ru.ip.server.maintenance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkflowUpdater {

    private WorkflowUpdater() {
    }

    private static final Log log = Log.getLogger(WorkflowUpdater.class.getName());


    public static void initEntityTransitionWaitListForWorkspace(Integer workspaceId) {

        // Sets the system context for this workspace before any query, so the lookups that follow
        // run in it.
        SessionContextHolder.setSystemContext(workspaceId);

        List<Integer> entityTypeIds = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .where("isActive=1 and isAbstract=0 and isWorkflowOn=1 and workspaceId=" + workspaceId)
                .getIds();

        for (Integer entityTypeId : entityTypeIds) {
            initEntityTransitionWaitListForEntityType(entityTypeId);
        }
    }


    public static void initEntityTransitionWaitListForEntityType(Integer entityTypeId) {

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        initEntityTransitionWaitListForEntityType(entityDescription);
    }

    public static void initEntityTransitionWaitListForEntityType(EntityDescription entityDescription) {

        String workflowQuery = "select distinct(e.workflow_id) wf_ids from " + entityDescription.getSqlTableMain() + " e where e.workflow_id is not null";
        List<Integer> wfIds = QueryUtils.selectSql(workflowQuery).getIntegerList();

        for (Integer wfId : wfIds) {
            log.info("Process wfId=" + wfId);
            try {
                initEntityTransitionWaitListForEntityType(wfId, entityDescription);
            } catch (Exception e) {
                log.error("Failed initEntityTransitionWaitList for wfId=" + wfId, e);
            }
        }
    }

    public static void initEntityTransitionWaitListForEntityType(Integer workflowId, EntityDescription entityDescription) {

        Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);

        // Deleting first makes a rerun replace wait rows instead of duplicating them; the delete
        // covers all steps of the workflow, not only those with transitions.
        removeEntityTransitionWaitList(workflow, entityDescription.getEntityTypeId());

        // Only records on steps with outgoing transitions can wait on anything, so the scroll
        // below is limited to these step ids.
        List<Integer> stepsWithTransitions = new ArrayList<>();
        workflow.getStepList().forEach((sId, step) -> {
            if(!CommonUtils.isEmpty(step.getOutTransitionList())) {
                stepsWithTransitions.add(sId);
            }
        });

        long stStamp = System.currentTimeMillis();
        log.info("Start initEntityTransitionWaitListForEntityType " + entityDescription.getSignature());
        int cnt = 0;
        ScrollQuery scrollQuery = QueryUtils.scroll().from(entityDescription)
                .where("workflowId=" + workflowId)
                .inInt("workflowStepId", stepsWithTransitions)
                .getScroll();
        while (scrollQuery.hasNext()) {
            EntityDTO record = scrollQuery.getNext();
            initEntityTransitionWaitListForEntity(workflow, record);
            cnt++;
            // Logs progress every 200 records; the Math.max guard keeps the speed from dividing by
            // zero within the first second, e.g. 200 records at 0 s elapsed reports a speed of
            // 200.
            if (cnt % 200 == 0) {
                long elapsedTime = (System.currentTimeMillis() - stStamp) / 1000;
                log.info(cnt + " records processed for tableName=" + entityDescription.getSignature() + ". Time: " + elapsedTime + " sec. Speed=" + cnt / Math.max(elapsedTime, 1L));
            }
        }
        scrollQuery.close();
        log.info("Finish initEntityTransitionWaitListForEntityType " + entityDescription.getSignature() + ". " + cnt + " records processed. Time: " + (System.currentTimeMillis() - stStamp) / 1000 + " sec.");
    }

    private static void removeEntityTransitionWaitList(Workflow workflow, Integer entityTypeId) {
        Collection<Integer> stepIds = workflow.getStepList().keySet();
        // Skips the delete when the workflow has no steps, so no IN clause is built from an empty
        // set.
        if(!CommonUtils.isEmpty(stepIds)) {
            BatchWriteUtils.deleteRecordsByQuery("entitytransitionwait", "entityTypeId=" + entityTypeId + " and " + SQLUtils.in("step_id", stepIds, Integer.class));
        }
    }

    public static void initEntityTransitionWaitListForEntity(Workflow workflow, EntityDTO entityDTO) {
        try {
            List<EntityDTO> waitList = new ArrayList<>();

            for (Transition transition : workflow.getStep(entityDTO.getWorkflowStepId()).getOutTransitionList()) {
                // Transitions without an access list produce no wait rows.
                if (!CommonUtils.isEmpty(transition.getAccessList())) {
                    waitList.addAll(transition.createAndRefreshTransitionWaitList(entityDTO));
                }
            }
            // All wait rows collected for this record are handed to one batch insert call.
            BatchWriteUtils.insertRecords("entitytransitionwait", waitList);

        } catch (Exception exception) {
            log.error("Failed initEntityTransitionWaitList for workflowId=" + workflow.getWorkflowId() +
                    ". Cause: " + ExceptionUtils.getCauseMessage(exception));
        }
    }

}

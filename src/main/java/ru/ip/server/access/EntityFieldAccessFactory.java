/*
 * Loads the active field-access map rows for a field and workflow step. It turns each row into an
 * entry and wraps the entries in an EntityFieldAccess. Query failures are logged and replaced with
 * an empty access.
 */
package ru.ip.server.access;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityFieldAccessFactory {

    private EntityFieldAccessFactory() {
    }

    private static final Log log = Log.getLogger(EntityFieldAccessFactory.class);

    /**
     * The named parameters _ef_id and _wf_step_id are bound in getFieldAccess, and only rows with
     * isActive=1 are read.
     */
    private static final String FIELD_ACCESS_QUERY = "entityFieldId=:_ef_id and workflowStepId=:_wf_step_id and isActive=1";

    public static EntityFieldAccess getFieldAccess(final Integer entityFieldId, final Integer workflowStepId) {
        try {
            List<EntityDTO> fieldAccessMaps = QueryUtils.select()
                    .from("fieldaccessmap")
                    .where(FIELD_ACCESS_QUERY)
                    .bind("_ef_id", entityFieldId)
                    .bind("_wf_step_id", workflowStepId)
                    .getRecordList();
            // Each row becomes one entry. A null column becomes false, so rows with hidden=true
            // and hidden=null leave the field not hidden.
            List<EntityFieldAccessEntry> entryList = fieldAccessMaps
                    .stream()
                    .map(
                            fAccess -> new EntityFieldAccessEntry(
                                    entityFieldId,
                                    workflowStepId,
                                    fAccess.getAsBooleanNullSub("isHidden", false),
                                    fAccess.getAsBooleanNullSub("isReadOnly", false),
                                    fAccess.getAsBooleanNullSub("isRequired", false)
                            ))
                    .collect(Collectors.toList());
            return new EntityFieldAccess(entityFieldId, workflowStepId, entryList);
        } catch (Exception e) {
            log.error("Failed to get EntityFieldAccess for entityFieldId=" + entityFieldId + ", workflowStepId="
                    + workflowStepId + ": " + ExceptionUtils.getCauseMessage(e));
            return new EntityFieldAccess(entityFieldId, workflowStepId, new ArrayList<>());
        }
    }
}

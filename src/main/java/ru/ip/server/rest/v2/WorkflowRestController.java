/*
 * Reports the Workflow state of one record of a table given by id or name. The record must exist,
 * its table must have Workflow enabled and the record must carry a workflowId. Otherwise a
 * specific exception is thrown and turned into an error response.
 */
package ru.ip.server.rest.v2;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.RecordNotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.rest.v2.response.workflow.WorkflowStateResponse;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Контроллер REST API для workflow.
 */
@Path("/v2/workflow")
public class WorkflowRestController implements ApiV2RestController {

    /**
     * Метод для получения состояния сущности по Workflow.
     *
     * @param entitytypeIdOrName наименование или идентификатор таблицы сущности.
     * @param entityIdOrName     наименование или идентификатор записи в таблице сущности.
     * @return состояние записи по Workflow.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/entity/{entitytypeIdOrName}/{entityIdOrName}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWorkflowEntityState(
            @PathParam("entitytypeIdOrName") String entitytypeIdOrName,
            @PathParam("entityIdOrName") String entityIdOrName
    ) {
        try {
            // The table is resolved from the entity description, so the record lookup uses the
            // real table name while the messages use the caller's value.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(entitytypeIdOrName);
            EntityDTO record = QueryUtils.getRecordByIdOrName(entityDescription.getTableName(), entityIdOrName);
            // A missing or empty record gives RecordNotFoundException instead of a later null
            // dereference.
            if (CommonUtils.isEmpty(record))
                throw new RecordNotFoundException("Запись в таблице: " + entitytypeIdOrName + " по " + entityIdOrName + " не найдена.");
            if (!record.isWorkflowOn())
                throw new ServerException("У таблицы: " + record.getTableName() + " не используется Workflow");
            // Workflow may be enabled on the table while this record is still not bound to any
            // Workflow, and that case is reported separately.
            if (CommonUtils.isEmpty(record.getWorkflowId()))
                throw new ServerException("Запись в таблице: " + record.getTableName() + " по " + entityIdOrName + " не связана ни с каким Workflow");
            // The Workflow definition is taken from the cache by the record's workflowId, and the
            // reply is built from the record and that definition.
            Workflow workflow = CacheManager.getInstance().getWorkflowByIdOrName(record.getWorkflowId());
            return toSuccessResponse(new WorkflowStateResponse(record, workflow));
        } catch (Exception e) {
            // Every exception above, including ones from the cache and the query, is turned into
            // an error response here.
            return toErrorResponse(e);
        }
    }
}

/*
 * Exposes REST endpoints under /v2/xapi/batch that return one table's metadata and create or
 * update many records of one table in a single request. Each batch endpoint looks up the table
 * description and access rights from CacheManager. It rejects the whole request up front on
 * missing rights, a non-table source or an oversized list, then processes the items one by one. A
 * failing item becomes an ErrorItem while the others still run, and writes go through
 * ExternalLogicEngine button processing. A request-level exception is logged and turned into a
 * response by toErrorResponse.
 */
package ru.ip.server.rest.v2.xapi;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.reconciliation.ReconciliationQueryService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.Client2ServerConverter;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.xapi.batch.BatchResponse;
import ru.ip.server.rest.v2.xapi.batch.BatchResponseItem;
import ru.ip.server.rest.v2.xapi.batch.ErrorItem;
import ru.ip.server.rest.v2.xapi.batch.SuccessItem;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/xapi/batch")
public class XAPIBatchRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(XAPIBatchRestController.class.getName());

    /**
     * Upper bound on items per request, checked by validateSize: a list of 10000 passes, 10001 is
     * rejected.
     */
    private static final Integer BATCH_MAX_SIZE = 10000;
    private static final String READ_ONLY_TABLE_EXCEPTION = "Table '%s' is on read only mode.";
    private static final String FAILED_CREATE_RECORD_IN_TABLE = "Failed to create record in table: %s",
            FAILED_UPDATE_RECORD_IN_TABLE = "Failed to update record in table: %s",
            FAILED_DELETE_RECORD_IN_TABLE = "Failed to delete record %s from table: %s";
    private static final String NOT_AUTHORIZED_CREATE_RECORDS = "You are not authorized to create records in table %s",
            NOT_AUTHORIZED_UPDATE_RECORDS = "You are not authorized to update records in table %s",
            NOT_AUTHORIZED_UPDATE_RECORD = "You are not authorized to update this record";

    /**
     * One validator instance serves every item handled by createItem and updateItem on this
     * controller.
     */
    XAPIDataValidator dataValidator = new XAPIDataValidator();

    @GET
    @GZIP
    @NoCache
    @Path("{tableName}/metadata")
    @Produces(APPLICATION_JSON)
    public Response getMetadata(@PathParam("tableName") String tableName) {

        try {
            // Any exception while building the metadata is logged and returned as an error
            // response instead of propagating.
            RecordMetadata recordMetadata = new RecordMetadata(CacheManager.getInstance().getEntityDescription(tableName), null);
            return Response.ok(recordMetadata).build();
        } catch (Exception e) {
            log.error("Failed to generate metadata for " + tableName, e);
            return toErrorResponse(e);
        }
    }


    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/create")
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    public Response createEntities(@PathParam("tableName") String tableName, List<Map<String, Object>> dataList) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
            // The permission and source-type checks run before the size check and before any item,
            // so a refused request writes nothing and returns a single error instead of a per-item
            // list.
            if (!entityAccess.canCreate()) {
                throw new ValidationException(String.format(NOT_AUTHORIZED_CREATE_RECORDS, tableName));
            }
            if (!entityDescription.isTableSourceType()) {
                throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, tableName));
            }

            // A null list passes validateSize, then fails at forEach and is reported through the
            // catch block below.
            validateSize(dataList);
            BatchResponse batchResponse = new BatchResponse();

            // Each input map yields one response item, added in input order; createItem catches
            // its own exceptions, so a bad item does not stop the rest of the batch.
            dataList.forEach(itemFields -> {
                BatchResponseItem responseItem = createItem(entityDescription, itemFields);
                batchResponse.addBatchResponseItem(responseItem);
            });
            return Response.ok(batchResponse).build();
        } catch (Exception e) {
            log.error(String.format(FAILED_CREATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/update")
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    public Response updateEntities(@PathParam("tableName") String tableName, List<Map<String, Object>> dataList) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            // Update checks the source type first and only then the access rights, the reverse of
            // the order used by create.
            if (!entityDescription.isTableSourceType()) {
                throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, tableName));
            }

            EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
            // a restrict query of "0=1" matches no records, so nothing may be updated
            if ("0=1".equals(entityAccess.getRestrictQuery())) {
                throw new ValidationException(String.format(NOT_AUTHORIZED_UPDATE_RECORDS, tableName));
            }

            // Reconciliation fields are how an update item finds its target record; with none
            // defined no item could be matched, so the request is rejected before any item runs.
            ReconciliationQueryService reconciliationQueryService = new ReconciliationQueryService(entityDescription);
            if (CommonUtils.isEmpty(reconciliationQueryService.getReconciliationFields())) {
                throw new ValidationException(String.format("Reconciliation fields not found for tableName=%s", entityDescription.getTableName()));
            }

            validateSize(dataList);
            BatchResponse batchResponse = new BatchResponse();

            // The same reconciliation service and access object are reused for every item in the
            // list.
            dataList.forEach(itemFields -> {
                BatchResponseItem responseItem = updateItem(entityDescription, reconciliationQueryService, entityAccess, itemFields);
                batchResponse.addBatchResponseItem(responseItem);
            });
            return Response.ok(batchResponse).build();
        } catch (Exception e) {
            log.error(String.format(FAILED_UPDATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Validates the map, converts it to an EntityDTO and runs the create button logic, returning
     * the processed record's fields. Any exception becomes an ErrorItem carrying the original
     * input map and the cause message, so the caller can see which input failed.
     */
    private BatchResponseItem createItem(EntityDescription entityDescription, Map<String, Object> itemFields) {
        try {
            dataValidator.validateCreateData(entityDescription, itemFields);
            // A fresh engine is built for each item.
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());

            EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, itemFields);
            EntityDTO processedRecord = externalEngine.processButton(
                    ExternalLogicEngine.CREATE_BUTTON_ID, entityDTO
            );
            return new SuccessItem(processedRecord.getFieldList());
        } catch (Exception e) {
            String causeMessage = ExceptionUtils.getCauseMessage(e);
            log.error(String.format("Failed create record in table %s: %s", entityDescription.getSignature(), causeMessage));
            return new ErrorItem(itemFields, causeMessage);
        }
    }

    /**
     * Steps run in order: require a reconciliation value, load exactly one matching record within
     * the access restriction, check record-level update rights, apply the incoming fields onto
     * that record, then run the update button logic. Any failure becomes an ErrorItem with the
     * input map.
     */
    private BatchResponseItem updateItem(EntityDescription entityDescription, ReconciliationQueryService reconciliationQueryService, EntityAccess entityAccess, Map<String, Object> itemFields) {
        try {
            dataValidator.validateUpdateData(reconciliationQueryService.getReconciliationFields(), itemFields);
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());

            EntityDTO entityToUpdate = getEntityToUpdate(entityDescription, reconciliationQueryService, entityAccess, itemFields);
            // The table-level check only excluded the "0=1" restriction, so rights are checked
            // again here against the actual loaded record.
            if (!entityAccess.canUpdate(entityToUpdate)) {
                throw new ValidationException(NOT_AUTHORIZED_UPDATE_RECORD);
            }
            // The incoming values are applied onto the loaded record, so the engine receives the
            // existing record carrying the requested changes.
            Client2ServerConverter.applyFields(entityDescription, itemFields, entityToUpdate);
            EntityDTO processedRecord = externalEngine.processButton(
                    ExternalLogicEngine.UPDATE_BUTTON_ID, entityToUpdate
            );

            return new SuccessItem(processedRecord.getFieldList());
        } catch (Exception e) {
            String causeMessage = ExceptionUtils.getCauseMessage(e);
            log.error(String.format("Failed update record in table %s: %s", entityDescription.getSignature(), causeMessage));
            return new ErrorItem(itemFields, causeMessage);
        }
    }

    /**
     * Joins the access restrict query with the reconciliation where-part, so records outside the
     * caller's restriction are never matched.
     */
    private EntityDTO getEntityToUpdate(EntityDescription entityDescription, ReconciliationQueryService reconciliationQueryService, EntityAccess entityAccess, Map<String, Object> itemFields) {
        QueryWherePart rqQuery = reconciliationQueryService.getReconciliationQueryPart(itemFields);
        List<EntityDTO> entityList = QueryUtils.select()
                .from(entityDescription)
                .where(entityAccess.getRestrictQuery())
                .andWhere(rqQuery)
                .getRecordList();
        // A count of 0 means no match, and a count of 2 or more means the reconciliation values
        // are ambiguous; both throw with the count and the field list.
        int listSize = CommonUtils.size(entityList);
        if (listSize != 1) {
            throw new IllegalArgumentException(
                    String.format("%s records for update found by reconciliationQuery %s", listSize, reconciliationQueryService.getReconciliationFields())
            );
        }
        return entityList.get(0);
    }

    private void validateSize(List<Map<String, Object>> itemFields) {
        // A null list is let through here and is handled by the caller.
        if (itemFields != null && itemFields.size() > BATCH_MAX_SIZE) {
            throw new IllegalArgumentException("Too large batch data. Max allowed size " + BATCH_MAX_SIZE);
        }
    }

}

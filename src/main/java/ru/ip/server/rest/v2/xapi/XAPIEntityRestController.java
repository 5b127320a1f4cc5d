/*
 * Exposes generic REST operations on any configured table under /v2/xapi/entity: metadata,
 * counting, paged listing, fetching by id or short name, create, update, save (create-or-update),
 * delete and named transitions. Each endpoint first resolves the table name to an
 * EntityDescription through the CacheManager singleton. Reads build a SimpleQuery with QueryUtils.
 * Writes convert the JSON body into an EntityDTO with Client2ServerConverter and pass it to a
 * fresh ExternalLogicEngine as a create, update or delete button action or a transition. Most
 * endpoints catch any exception, log it and turn it into a response through toErrorResponse. The
 * two transition endpoints have no such catch, so their exceptions leave the method unhandled.
 */
package ru.ip.server.rest.v2.xapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.integration.reconciliation.ReconciliationQueryService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.Client2ServerConverter;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Every endpoint path below is relative to this root, for example POST
 * /v2/xapi/entity/{tableName}/create.
 */
@Path("/v2/xapi/entity")
public class XAPIEntityRestController implements ApiV2RestController {

    /**
     * Body key that getRecordCount reads from its request map. Its value is passed as raw text to
     * SimpleQuery.where.
     */
    public static final String RECORD_LIST_REQUEST_SEARCH_FIELD = "search";
    private static final Log log = Log.getLogger(XAPIEntityRestController.class.getName());
    /**
     * One %s placeholder for the table name; every write path uses it when the entity description
     * is not of table source type.
     */
    private static final String READ_ONLY_TABLE_EXCEPTION = "Table '%s' is on read only mode.";
    private static final String FAILED_CREATE_RECORD_IN_TABLE = "Failed to create record in table: %s";
    private static final String FAILED_UPDATE_RECORD_IN_TABLE = "Failed to update record in table: %s";
    /**
     * Two placeholders, filled with the record id or short name first and then the table name.
     */
    private static final String FAILED_DELETE_RECORD_IN_TABLE = "Failed to delete record %s from table: %s";

    /**
     * Shared by all requests on this controller instance. Only createEntity(EntityDescription,
     * Map) calls it, so the update, delete, transition and save-update paths skip this validation.
     */
    XAPIDataValidator dataValidator = new XAPIDataValidator();

    /**
     * Builds the field metadata for a table from its cached description, passing null as the
     * second RecordMetadata argument; any failure, including the description lookup, is logged and
     * mapped by toErrorResponse.
     */
    @GET
    @GZIP
    @NoCache
    @Path("{tableName}/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMetadata(@PathParam("tableName") String tableName) {
        RecordMetadata recordMetadata;
        try {
            recordMetadata = new RecordMetadata(CacheManager.getInstance().getEntityDescription(tableName), null);
            return Response.ok(recordMetadata).build();
        } catch (Exception e) {
            log.error("Failed to generate metadata for " + tableName, e);
            return toErrorResponse(e);
        }
    }

    /**
     * Counts records matching an optional filter. Only the "search" key of the body map is read;
     * other keys are ignored. The reply is a JSON object with a single "count" property.
     */
    @POST
    @GZIP
    @NoCache
    @Path("count/{tableName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getRecordCount(@PathParam("tableName") String tableName,
                                   Map<String, Object> postBodyFields) {
        try {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(eDescription.getEntityTypeId());

            // GET ONLY SEARCH FIELD

            SimpleQuery searchQuery = QueryUtils.select().from(eDescription);

            // With an absent or empty search value, no where clause is added and the count covers
            // whatever the engine returns for the unfiltered select.
            if (!CommonUtils.isEmpty(postBodyFields.get(RECORD_LIST_REQUEST_SEARCH_FIELD))) {
                searchQuery.where(CastUtils.getStringValue(postBodyFields.get(RECORD_LIST_REQUEST_SEARCH_FIELD)));
            }

            // The count goes through the engine bound to this entity type rather than a direct
            // query, so any rules the engine applies to the select also shape the result.
            Integer count = externalEngine.getCount(searchQuery);

            return Response.ok(Collections.singletonMap("count", count)).build();
        } catch (Exception e) {
            log.error("Failed getRecordCountList from table " + tableName + " with parameters: "
                    + postBodyFields.get(RECORD_LIST_REQUEST_SEARCH_FIELD), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Returns one page of records, optionally filtered and ordered; with expand=false, linked and
     * calculated fields are left out both in the query and again in each returned field map.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getRecordList(@PathParam("tableName") String tableName,
                                  @DefaultValue("false") @QueryParam("expand") Boolean isExpanded,
                                  RecordListRequest request) {
        try {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(eDescription.getEntityTypeId());

            // When the caller lists fields, the key field and SHORT_NAME are appended so every row
            // can still be identified. This is a List, so a name the caller already gave appears
            // twice. With no requested fields, the list stays empty and is passed to select as is.
            List<String> selectFields = new ArrayList<>();
            if (!CommonUtils.isEmpty(request.getSelectFields())) {
                selectFields.addAll(request.getSelectFields());
                selectFields.add(eDescription.getKeyFieldName());
                selectFields.add(FieldNameConstants.SHORT_NAME);
            }

            // Skipping linked and calculated fields is the inverse of expand, so the default
            // request fetches only plain columns.
            SimpleQuery searchQuery = QueryUtils.select(selectFields)
                    .skipLinkedFields(!isExpanded)
                    .skipCalculatedFields(!isExpanded)
                    .from(eDescription);

            if (!CommonUtils.isEmpty(request.getSearch())) {
                searchQuery.where(CastUtils.getStringValue(request.getSearch()));
            }

            // A missing paging object becomes start 0 with API_SELECT_MAX_SIZE rows.
            Paging paging = Optional.ofNullable(request.getPaging())
                    .orElse(new Paging(0, Constants.API_SELECT_MAX_SIZE));

            // A non-empty raw order string takes precedence; the paging object's orderBy is used
            // only when no such string is given, and with neither, no ordering is set.
            if (!CommonUtils.isEmpty(request.getOrder())) {
                searchQuery.orderBy(CastUtils.getStringValue(request.getOrder()));
            } else if (!CommonUtils.isEmpty(paging.getOrderBy())) {
                searchQuery.orderByFields(QueryBuilderHelper.getOrderByMap(paging.getOrderBy()));
            }

            // Each paging component falls back on its own. For example, paging {startRow: 20,
            // count: null} gives limitWithOffset(20, API_SELECT_MAX_SIZE).
            Integer startRow = Optional.ofNullable(paging.getStartRow()).orElse(0);
            Integer count = Optional.ofNullable(paging.getCount()).orElse(Constants.API_SELECT_MAX_SIZE);

            searchQuery.limitWithOffset(startRow, count);

            List<EntityDTO> resultList = externalEngine.getEntityList(searchQuery, QueryType.DEFAULT);

            // Each DTO's field map is trimmed in place by prepareResponseFields before being
            // collected into the JSON array.
            return Response.ok(resultList.stream()
                    .map(entityDTO -> prepareResponseFields(eDescription, entityDTO.getFieldList(), isExpanded))
                    .collect(Collectors.toList())).build();
        } catch (Exception e) {
            log.error("Failed getRecordList from table " + tableName + " with parameters: " + request, e);
            return toErrorResponse(e);
        }
    }

    /**
     * Fetches one record by its key value. The engine's restrict query is ANDed with the id
     * condition, so a record that exists but falls outside that restriction is reported the same
     * way as a missing one, through NotFoundException.
     */
    @GET
    @GZIP
    @NoCache
    @Path("{tableName}/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecordById(@PathParam("tableName") String tableName,
                                  @PathParam("id") Integer recordId,
                                  @DefaultValue("false") @QueryParam("expand") Boolean isExpanded) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            // This engine is built from the table name, whereas the list, count and write paths
            // pass the entity type id.
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(tableName);
            EntityDTO entityDTO = QueryUtils.select()
                    .skipLinkedFields(!isExpanded)
                    .skipCalculatedFields(!isExpanded)
                    .from(entityDescription)
                    .whereId(recordId)
                    .andWhere(externalEngine.getRestrictQuery())
                    .getRecord();
            // An empty result becomes a NotFoundException, which the catch below hands to
            // toErrorResponse like any other failure.
            if (CommonUtils.isEmpty(entityDTO)) {
                throw new NotFoundException("Record with id=" + recordId + " not found in table=" + tableName);
            }
            return Response.ok(prepareResponseFields(
                    entityDescription,
                    entityDTO.getFieldList(),
                    isExpanded)).build();
        } catch (Exception e) {
            log.error("Failed to get RecordById", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Same flow as getRecordById, but the record is matched on its short name instead of its key
     * field.
     */
    @GET
    @GZIP
    @NoCache
    @Path("{tableName}/sn/{shortName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecordByShortName(@PathParam("tableName") String tableName,
                                         @PathParam("shortName") String shortName,
                                         @DefaultValue("false") @QueryParam("expand") Boolean isExpanded) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(tableName);
            EntityDTO entityDTO = QueryUtils.select()
                    .skipLinkedFields(!isExpanded)
                    .skipCalculatedFields(!isExpanded)
                    .from(entityDescription)
                    .whereShortName(shortName)
                    .andWhere(externalEngine.getRestrictQuery())
                    .getRecord();
            if (CommonUtils.isEmpty(entityDTO)) {
                throw new NotFoundException("Record with shortName=" + shortName + " not found in table=" + tableName);
            }
            return Response.ok(
                    prepareResponseFields(entityDescription, entityDTO.getFieldList(), isExpanded)
            ).build();
        } catch (Exception e) {
            log.error("Failed to get RecordById", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Thin wrapper: the EntityDescription overload has its own try/catch, so the catch here only
     * sees failures from the description lookup.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createEntity(@PathParam("tableName") String tableName, Map<String, Object> fields) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            return createEntity(entityDescription, fields);
        } catch (Exception e) {
            log.error(String.format(FAILED_CREATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Updates a record using only the body map; no path identifier is passed to the converter, so
     * whatever identifies the record must come from the fields.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateEntity(@PathParam("tableName") String tableName, Map<String, Object> fields) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields);
            // The private updateEntity throws IllegalArgumentException for read-only tables; that
            // exception is caught here and passed to toErrorResponse.
            return updateEntity(entityDescription, entityDTO);
        } catch (Exception e) {
            log.error(String.format(FAILED_UPDATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * The same update, with the record key given in the path and passed to the converter alongside
     * the body fields.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/{recordId}/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateEntity(@PathParam("tableName") String tableName,
                                 @PathParam("recordId") Integer recordId,
                                 Map<String, Object> fields) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields, recordId);
            return updateEntity(entityDescription, entityDTO);
        } catch (Exception e) {
            log.error(String.format(FAILED_UPDATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * JAX-RS tells this overload apart from the recordId one by the literal "sn" path segment, not
     * by parameter type.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/sn/{shortName}/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateEntity(@PathParam("tableName") String tableName,
                                 @PathParam("shortName") String shortName,
                                 Map<String, Object> fields) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields, shortName);
            return updateEntity(entityDescription, entityDTO);
        } catch (Exception e) {
            log.error(String.format(FAILED_UPDATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Create-or-update: the body is reconciled against existing records first. Both branches log
     * the update message on failure.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/save")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveEntity(@PathParam("tableName") String tableName, Map<String, Object> fields) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            return saveEntity(entityDescription, fields);
        } catch (Exception e) {
            log.error(String.format(FAILED_UPDATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * If findSavedRecord finds a stored record, the incoming fields are applied onto that stored
     * DTO and it goes through the update button. Otherwise the raw map is sent to createEntity.
     * Exceptions from the update branch reach the public saveEntity catch; the create branch
     * returns its own error response.
     */
    private Response saveEntity(EntityDescription entityDescription, Map<String, Object> fields) {
        return findSavedRecord(entityDescription, fields)
                .map(r -> {
                    Client2ServerConverter.applyFields(entityDescription, fields, r);
                    return r;
                })
                .map(r -> updateEntity(entityDescription, r))
                .orElseGet(() -> createEntity(entityDescription, fields));
    }

    /**
     * Builds a where clause from the fields through ReconciliationQueryService and ANDs it with
     * the entity access restrict query, so only records visible under that restriction can match.
     * A null getRecord result becomes Optional.empty().
     */
    public Optional<EntityDTO> findSavedRecord(EntityDescription entityDescription, Map<String, Object> fields) {
        ReconciliationQueryService reconciliationQueryService = new ReconciliationQueryService(entityDescription);
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
        QueryWherePart whereQuery = reconciliationQueryService.getReconciliationQueryPart(fields);
        EntityDTO savedRecord = QueryUtils.select()
                .from(entityDescription)
                .where(whereQuery)
                .andWhere(entityAccess.getRestrictQuery())
                .getRecord();
        if (savedRecord != null) {
            return Optional.of(savedRecord);
        } else return Optional.empty();
    }

    /**
     * Rejects descriptions not of table source type, validates the fields, converts them to a DTO
     * and runs the engine's CREATE button. It replies 201 with the processed record's fields. It
     * never throws: errors come back as a toErrorResponse result, which saveEntity relies on.
     */
    public Response createEntity(EntityDescription entityDescription, Map<String, Object> fields) {
        try {
            if (!entityDescription.isTableSourceType()) {
                throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, entityDescription.getTableName()));
            }

            // Validation runs before conversion, so invalid input never reaches the logic engine.
            dataValidator.validateCreateData(entityDescription, fields);

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields);
            EntityDTO processedRecord = externalEngine.processButton(ExternalLogicEngine.CREATE_BUTTON_ID, entityDTO);

            return Response.status(Response.Status.CREATED).entity(processedRecord.getFieldList()).build();
        } catch (Exception e) {
            log.error(String.format(FAILED_CREATE_RECORD_IN_TABLE, entityDescription.getTableName()), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Unlike createEntity, this helper does not catch anything; every caller wraps it in its own
     * try/catch.
     */
    private Response updateEntity(EntityDescription entityDescription, EntityDTO entityDTO) {
        if (!entityDescription.isTableSourceType()) {
            throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, entityDescription.getTableName()));
        }
        ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());

        // The response carries the field list of the record returned by the UPDATE button, not of
        // the DTO that was passed in.
        EntityDTO processedRecord = externalEngine.processButton(ExternalLogicEngine.UPDATE_BUTTON_ID, entityDTO);

        return Response.ok(processedRecord.getFieldList()).build();
    }

    /**
     * Same read-only guard as the other writers. On success it replies 200 with no body, whatever
     * the DELETE button returns.
     */
    private Response deleteEntity(EntityDescription entityDescription, EntityDTO entityDTO) {
        if (!entityDescription.isTableSourceType()) {
            throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, entityDescription.getTableName()));
        }
        ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
        externalEngine.processButton(ExternalLogicEngine.DELETE_BUTTON_ID, entityDTO);
        return Response.ok().build();
    }

    /**
     * Loads the stored record by entity type id and key before deleting, so the DELETE button
     * receives the full stored DTO rather than one built from the request.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/{recordId}/delete")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteEntity(@PathParam("tableName") String tableName, @PathParam("recordId") Integer recordId) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityDTO entityDTO = QueryUtils.getRecordById(entityDescription.getEntityTypeId(), recordId);

            // A missing record raises IllegalArgumentException here, where the read endpoints
            // raise NotFoundException, so toErrorResponse gets a different exception type for the
            // same situation.
            if (CommonUtils.isEmpty(entityDTO)) {
                throw new IllegalArgumentException("Record with " + entityDescription.getKeyFieldName() + "='" + recordId + "' not found in table=" + tableName);
            }
            return deleteEntity(entityDescription, entityDTO);
        } catch (Exception e) {
            log.error(String.format(FAILED_DELETE_RECORD_IN_TABLE, recordId, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Same as the id-based delete, but the record is looked up by short name through the entity
     * description.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/sn/{shortName}/delete")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteEntity(@PathParam("tableName") String tableName, @PathParam("shortName") String shortName) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityDTO entityDTO = QueryUtils.getRecordByShortName(entityDescription, shortName);

            if (CommonUtils.isEmpty(entityDTO)) {
                throw new IllegalArgumentException("Record with shortName='" + shortName + "' not found in table=" + tableName);
            }
            return deleteEntity(entityDescription, entityDTO);
        } catch (Exception e) {
            log.error(String.format(FAILED_DELETE_RECORD_IN_TABLE, shortName, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Returns the same map it is given, changed in place. A null or false isExpanded counts as not
     * expanded, and then every linked and calculated field name is removed; names not present in
     * the map leave it unchanged.
     */
    private Map<String, Object> prepareResponseFields(EntityDescription entityDescription, Map<String, Object> fieldValues, Boolean isExpanded) {
        if (Boolean.TRUE.equals(isExpanded)) {
            return fieldValues;
        }
        entityDescription.getLinkedFieldNames().forEach(fieldValues::remove);
        entityDescription.getCalculatedFieldNames().forEach(fieldValues::remove);
        return fieldValues;
    }

    /**
     * Builds a DTO from the body and the path key, then runs the named transition. There is no
     * try/catch here, so a failed description lookup, conversion or transition propagates out of
     * the endpoint.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/{recordId}/transition/{transitionName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response processTransition(@PathParam("tableName") String tableName,
                                      @PathParam("recordId") Integer recordId,
                                      @PathParam("transitionName") String transitionName,
                                      Map<String, Object> fields) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields, recordId);
        return processTransition(transitionName, entityDescription, entityDTO);
    }

    /**
     * Short-name counterpart of the transition endpoint, with the same lack of exception handling.
     */
    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/sn/{shortName}/transition/{transitionName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response processTransition(@PathParam("tableName") String tableName,
                                      @PathParam("shortName") String shortName,
                                      @PathParam("transitionName") String transitionName,
                                      Map<String, Object> fields) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields, shortName);
        return processTransition(transitionName, entityDescription, entityDTO);
    }

    /**
     * After the read-only check, the engine runs the transition on the DTO built from the request.
     * The response body is that DTO's field map, not a re-read of the stored record.
     */
    private Response processTransition(String transitionName, EntityDescription entityDescription, EntityDTO entityDTO) {
        if (!entityDescription.isTableSourceType()) {
            throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, entityDescription.getTableName()));
        }
        ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
        externalEngine.processTransition(transitionName, entityDTO);
        return Response.ok(entityDTO.getFieldList()).build();
    }
}

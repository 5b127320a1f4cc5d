/*
 * Serves client-side lookups over REST: fetching one record by id or short name, a filtered record
 * list, the current user's access-group membership, a role's short name and a field's lookup
 * display value. The three record endpoints share one path: normalise the JSON body, require a
 * table name and one selector, resolve the EntityDescription from CacheManager, build a
 * SimpleQuery, add the workspace filter and the entity's access restriction, then wrap the
 * converted result in a response object. The remaining GET endpoints read from the current user
 * context or the cache and return a single-entry map under the "result" key. Every endpoint
 * catches any exception, logs it and turns it into an error response.
 */
package ru.ip.server.rest.v2;

import static ru.ip.server.FieldNameConstants.WORKSPACE_ID;
import static ru.ip.server.rest.v2.Server2ClientConverter.toClientDTO;
import static ru.ip.server.utils.CastUtils.getIntegerValue;
import static ru.ip.server.utils.CastUtils.getStringValue;
import static ru.ip.server.utils.ContextUtils.getWorkspaceId;
import static ru.ip.server.utils.QueryUtils.select;
import static ru.ip.server.utils.QueryUtils.toBoundWherePart;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.security.Role;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

@Path("/v2/client_utils")
public class ClientUtilsRestController implements ApiV2RestController {
    /**
     * Key under which the GET endpoints put their single value, so clients read e.g. {"result":
     * true}.
     */
    private final static String RESULT_FIELD = "result";
    /**
     * Kept lowercase because bodies are looked up only after toSystemCaseMap, so the key must
     * match the map's post-conversion form.
     */
    private final static String TABLE_NAME_FIELD = "tablename";
    private final static String TABLE_NAME_REQUIRED_MESSAGE = "Please provide '" + TABLE_NAME_FIELD + "' field";
    private final static String FAILED_GET_RECORD_LIST_MESSAGE = "Failed to select record list with parameters: %s";

    private final static Log log = Log.getLogger(ClientUtilsRestController.class.getName());

    @POST
    @Path("/get_record_by_id")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getRecordById(Map<String, Object> postBody) {
        try {
            // A null or empty body is answered with a bare 200 and no entity rather than an error,
            // so callers cannot tell it apart from success by status alone.
            if (postBody == null || postBody.isEmpty()) {
                return Response.ok().build();
            }
            // Runs before any lookup so the fixed lowercase keys "tablename", "id", "sn" and
            // "wherequery" are used against the converted map.
            postBody = CommonUtils.toSystemCaseMap(postBody);
            String tableName = getStringValue(postBody.get(TABLE_NAME_FIELD));
            // Parsed through getIntegerValue, so the client may send the id in whatever form that
            // helper accepts; a missing or unparseable value yields null and is rejected below.
            Integer id = getIntegerValue(postBody.get("id"));
            if (tableName == null) {
                throw new IllegalArgumentException(TABLE_NAME_REQUIRED_MESSAGE);
            }
            if (id == null) {
                throw new IllegalArgumentException("Please provide 'id' field");
            }

            // Resolving the table through the cache also validates the name; an unknown table
            // surfaces as an exception caught below.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            SimpleQuery simpleQuery = select().from(entityDescription).whereId(id);
            // Workspace filter must be added before the access restriction so both conditions
            // narrow the id match rather than replace it.
            appendWorkspaceQuery(entityDescription, simpleQuery);
            // Applies the entity type's restrict query, so a record the user may not see is
            // filtered out even when the id exists.
            simpleQuery.andWhere(CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId()).getRestrictQuery());
            EntityDTO entityDTO = simpleQuery.getRecord();
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse(entityDescription);
            // The record is converted to its client form together with the description, which the
            // response also carries for field metadata.
            singleObjectResponse.setContents(toClientDTO(entityDTO, entityDescription));
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            // The original body (or its converted copy, if conversion already ran) is formatted
            // into the log message for diagnosis.
            log.error(String.format(FAILED_GET_RECORD_LIST_MESSAGE, postBody), e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/get_record_by_sn")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getRecordByShortName(Map<String, Object> postBody) {
        try {
            if (postBody == null || postBody.isEmpty()) {
                return Response.ok().build();
            }
            // Same normalisation as getRecordById, needed so "sn" and "tablename" are found
            // regardless of the client's key casing.
            postBody = CommonUtils.toSystemCaseMap(postBody);
            final String tableName = getStringValue(postBody.get(TABLE_NAME_FIELD));
            String shortName = getStringValue(postBody.get("sn"));
            if (tableName == null) {
                throw new IllegalArgumentException(TABLE_NAME_REQUIRED_MESSAGE);
            }
            if (shortName == null) {
                throw new IllegalArgumentException("Please provide 'sn' field");
            }

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            // Differs from getRecordById only in selecting by short name; the workspace and access
            // conditions that follow are identical.
            SimpleQuery simpleQuery = select().from(entityDescription).whereShortName(shortName);
            appendWorkspaceQuery(entityDescription, simpleQuery);
            simpleQuery.andWhere(CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId()).getRestrictQuery());
            EntityDTO entityDTO = simpleQuery.getRecord();
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse(entityDescription);
            singleObjectResponse.setContents(toClientDTO(entityDTO, entityDescription));
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error(String.format(FAILED_GET_RECORD_LIST_MESSAGE, postBody), e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/get_record_list")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getRecordList(Map<String, Object> postBody) {
        try {
            if (postBody == null || postBody.isEmpty()) {
                return Response.ok().build();
            }
            postBody = CommonUtils.toSystemCaseMap(postBody);
            final String tableName = getStringValue(postBody.get(TABLE_NAME_FIELD));
            // Free-form condition from the client, passed to toBoundWherePart with the entity
            // description rather than appended as raw text.
            final String whereQuery = getStringValue(postBody.get("wherequery"));
            if (tableName == null) {
                throw new IllegalArgumentException(TABLE_NAME_REQUIRED_MESSAGE);
            }
            if (whereQuery == null) {
                throw new IllegalArgumentException("Please provide 'wherequery' field");
            }

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            // The client condition becomes the base where clause; workspace and access
            // restrictions are then added with andWhere, so they apply on top of whatever the
            // client asked for.
            SimpleQuery simpleQuery = select().from(entityDescription).where(toBoundWherePart(entityDescription, whereQuery));
            appendWorkspaceQuery(entityDescription, simpleQuery);
            simpleQuery.andWhere(CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId()).getRestrictQuery());
            // DEFAULT_DISPLAY selects the query type used for the list, unlike the single-record
            // methods which call getRecord without one.
            final List<EntityDTO> entityList = simpleQuery.getRecordList(QueryType.DEFAULT_DISPLAY);
            ListRecordResponse listRecordResponse = new ListRecordResponse(entityDescription);
            // The whole list is converted in one call, and the response is built from the same
            // description used for the query.
            listRecordResponse.setContents(toClientDTO(entityList, entityDescription));
            return toSuccessResponse(listRecordResponse);
        } catch (Exception e) {
            log.error(String.format(FAILED_GET_RECORD_LIST_MESSAGE, postBody), e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/is_in_access_group/{accessGroupIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response isInAccessGroup(@PathParam("accessGroupIdOrName") String accessGroupIdOrName) {
        try {
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            // The path segment is passed as-is to the current user, so it may be either an
            // access-group id or a name in string form.
            Map<String, Object> resultMap = Collections.singletonMap(RESULT_FIELD, ContextUtils.getCurrentUser().isInAccessGroup(accessGroupIdOrName));
            singleObjectResponse.setContents(resultMap);
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error("Failed to check current user is_in_access_group: " + accessGroupIdOrName, e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/get_role_shortname/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRoleShortName(@PathParam("roleId") int roleId) {
        try {
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            // If the cache yields no role for this id, the following getShortName call throws and
            // the catch block returns an error response.
            Role role = CacheManager.getInstance().getRole(roleId);
            Map<String, Object> resultMap = Collections.singletonMap(RESULT_FIELD, role.getShortName());
            singleObjectResponse.setContents(resultMap);
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error("Failed to get_role_shortname: " + roleId, e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/get_access_groups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAccessGroups() {
        try {
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            // Returns the whole group collection of the current user under "result", not a single
            // flag.
            Map<String, Object> resultMap = Collections.singletonMap(RESULT_FIELD, ContextUtils.getCurrentUser().getUserGroups());
            singleObjectResponse.setContents(resultMap);
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error("Failed to getAccessGroups", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/get_display_value/{tableName}/{fieldName}/{fieldValue}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDisplayValue(@PathParam("tableName") String tableName,
                                    @PathParam("fieldName") String fieldName,
                                    @PathParam("fieldValue") String fieldValue) {
        try {
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            // Resolution is a chain: table description, then the named field (throwing if absent),
            // then the field's format from the cache.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getFieldFormatId());
            Map<String, Object> resultMap = Collections.singletonMap(RESULT_FIELD,
                    fieldFormat.getLookupValueDisplay(fieldValue));
            singleObjectResponse.setContents(resultMap);
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error("Failed to get_display_value for tableName " + tableName + " fieldName" + fieldName + ", fieldValue=" + fieldValue, e);
            return toErrorResponse(e);
        }
    }

    /**
     * Shared by the three record endpoints; tables without a WORKSPACE_ID column are left
     * unfiltered.
     */
    private void appendWorkspaceQuery(EntityDescription entityDescription, SimpleQuery simpleQuery) {
        if (entityDescription.hasField(WORKSPACE_ID)) {
            // The workspace id is bound as the named parameter "_ws_id" rather than concatenated
            // into the condition, and comes from the request context via getWorkspaceId.
            simpleQuery.andWhere(WORKSPACE_ID + "=:_ws_id").bind("_ws_id", getWorkspaceId());
        }
    }

}

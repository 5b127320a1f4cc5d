/*
 * Serves REST endpoints under /v2/datamodelschema that list table fields and links, activate a
 * stored data model schema, and create entity fields. Field lists come from cached entity
 * descriptions, and link lookups and unique constraints are delegated to DataModelSchemaService.
 * Activation loads a schema record, parses its JSON definition, activates the entity types of its
 * tables with session-factory reconfiguration suspended, rebuilds the factory once, then aligns
 * the field format of each link's source field with an autocomplete lookup format on its target
 * field. Field creation goes through ExternalLogicEngine, then refreshes caches and broadcasts a
 * cluster command. Most failures become a 500 with an "error" map; schema-level problems become a
 * 400 with type, value and text keys.
 */
package ru.ip.server.rest.v2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerContext;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.cache.HistorySettingsCache;
import ru.ip.server.cluster.ClusterCommand;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.WorkspaceSessionFactory;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datamodel.DataModelSchemaService;
import ru.ip.server.datamodel.datamodelschema.Field;
import ru.ip.server.datamodel.datamodelschema.Link;
import ru.ip.server.datamodel.datamodelschema.Schema;
import ru.ip.server.datamodel.datamodelschema.Table;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.rest.v2.request.DataModelSchemaCreateFieldRequest;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/datamodelschema")
public class DataModelSchemaRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(DataModelSchemaRestController.class.getName());

    /**
     * Used by the link lookups and by unique-constraint creation; each controller instance creates
     * its own service.
     */
    DataModelSchemaService dataModelSchemaService = new DataModelSchemaService();

    @GET
    @Path("/{tableName}/fields")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityFields(@PathParam("tableName") String tableName) {
        // Unlike the bulk variant, there is no catch here, so any exception from the field lookup
        // propagates to the JAX-RS runtime.
        return Response.ok(getTableSchemaFields(tableName)).build();
    }

    @POST
    @Path("/fields")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityFields(List<String> tableNames) {
        // Keyed by table name; a name repeated in the request overwrites its earlier entry, and an
        // empty request list yields an empty map.
        Map<String, List<Field>> tableFieldsMap = new HashMap<>();
        for (String tableName : tableNames) {
            try {
                tableFieldsMap.put(tableName, getTableSchemaFields(tableName));
            } catch (Exception e) {
                log.error("Failed getTableSchemaFields for " + tableName + ": " + ExceptionUtils.getCauseMessage(e), e);
            }
        }
        return Response.ok(tableFieldsMap).build();
    }

    @POST
    @Path("/{tableName}/links")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getFieldLinks(@PathParam("tableName") String tableName, List<String> fieldNames) {
        try {
            return Response.ok().entity(dataModelSchemaService.getFieldLinks(tableName, fieldNames)).build();
        } catch (Exception e) {
            // The error body is a single-entry map {"error": message}, the same shape used by the
            // other catch blocks in this class.
            String errorMessage = String.format("Failed get links for tableName %s: %s", tableName,
                    ExceptionUtils.getCauseMessage(e));
            log.error(errorMessage, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Collections.singletonMap("error", errorMessage)).build();
        }
    }

    @POST
    @Path("/links")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getTableLinks(List<String> tableNames) {
        try {
            return Response.ok().entity(dataModelSchemaService.getTableLinks(tableNames)).build();
        } catch (Exception e) {
            String errorMessage = String.format("Failed getTableLinks links for tableNames %s: %s", tableNames,
                    ExceptionUtils.getCauseMessage(e));
            log.error(errorMessage, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Collections.singletonMap("error", errorMessage)).build();
        }
    }

    /**
     * Skips virtual fields and orders the rest by ascending entityFieldId; the unique flag is true
     * only for fields that have a single-field unique constraint.
     */
    private List<Field> getTableSchemaFields(String tableName) {
        List<Field> fields = new ArrayList<>();
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        List<String> uniqueFields = EntityConstraintUtils.getSingleUniqueFields(entityDescription);
        entityDescription.getFieldList().values().stream()
                .filter(entityField -> !entityField.isVirtual())
                .sorted(Comparator.comparing(EntityField::getEntityFieldId))
                .forEach(entityField -> fields.add(getFieldDescription(entityField, uniqueFields)));
        return fields;
    }
    @POST
    @Path("/activate/{schemaId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response activateSchema(@PathParam("schemaId") Integer schemaId) throws IOException {
        EntityDTO dataModelSchema = QueryUtils.getRecordById("datamodelschema", schemaId);
        // A missing schema record yields a 400 with type "schema" and the requested id as value.
        if(dataModelSchema == null) {
            return errorResponse("schema", schemaId, "There is no data model schema with id");
        }
        ObjectMapper mapper = new ObjectMapper();
        // The definition column holds the schema as JSON; malformed JSON raises IOException, which
        // this method declares and does not catch.
        Schema schema = mapper.readValue(dataModelSchema.getAsString("definition"),
                TypeFactory.defaultInstance().constructType(Schema.class));
        // Keyed by table name, so repeated tables in the definition collapse into one entry. These
        // descriptions are read before activation and are used both for the IN list and for the
        // link checks below.
        Map<String, EntityDescription> tables = new HashMap<>();
        for(Table table : schema.getTables()) {
            tables.put(table.getName(), CacheManager.getInstance().getEntityDescription(table.getName()));
        }
        Integer wsId = ContextUtils.getWorkspaceId();
        // Reconfiguration is switched off while entity types are activated and switched back on
        // once afterwards, followed by a single explicit configureSessionFactory, so the session
        // factory is rebuilt once for the whole batch. If activation throws, reconfiguration is
        // still switched back on.
        HibernateUtil.getWorkspaceSessionFactory(wsId).disableReconfiguration();
        try {
            // Builds an IN condition on the tablename column from the schema's table names, so
            // only those entity types are activated.
            String query = SQLUtils.in("tablename", tables.keySet(), String.class);
            EntityTypeUtils.activateEntityTypesByQuery(query);
        } finally {
            HibernateUtil.getWorkspaceSessionFactory(wsId).enableReconfiguration();
        }
        WorkspaceSessionFactory wsSessionFactory = HibernateUtil.getWorkspaceSessionFactory(wsId);
        wsSessionFactory.configureSessionFactory();
        // Links are processed in order, and the first non-OK response is returned at once; format
        // updates already made for earlier links and the activation itself are left in place.
        for(Link link : schema.getLinks()) {
            Response response = updateFieldFormatByLink(tables, link);
            if(response.getStatus() != Response.Status.OK.getStatusCode()) {
                return response;
            }
        }
        return Response.ok().build();
    }

    @POST
    @Path("/fields/create")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createEntityField(DataModelSchemaCreateFieldRequest dataModelSchemaCreateFieldRequest) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance()
                    .getEntityDescription(EntityNameConstants.ENTITYFIELD);
            // The engine is bound to the entityfield type, so the new field record is created
            // through that type's logic.
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            EntityDTO entityToProcess = Client2ServerConverter.toEntityDTO(entityDescription,
                    dataModelSchemaCreateFieldRequest.getFields());
            EntityDTO createdField = externalEngine.createEntity(entityToProcess);
            // entityTypeId is an attribute of the new field record naming the table that owns it;
            // both caches are refreshed for that table.
            Integer entityTypeId = createdField.getAsInteger("entityTypeId");
            EntityDescriptionCache.getInstance().refresh(entityTypeId);
            HistorySettingsCache.getInstance().refresh(entityTypeId);
            // The cluster command uses the created record's own type and id, which are those of
            // the entityfield record, not of the owning table.
            ServerContext.getInstance().execClusterCommand(ClusterCommand.getAddCacheCommand(
                    createdField.getEntityTypeId(),
                    createdField.getId()));
            if (dataModelSchemaCreateFieldRequest.getIsUnique()) {
                // The description is fetched again after the refresh above, rather than reusing
                // one read before the field existed.
                dataModelSchemaService.createUniqueConstraint(CacheManager.getInstance().getEntityDescription(entityTypeId), createdField);
            }
            // Responds with the created record's field values rather than the whole EntityDTO.
            return Response.ok().entity(createdField.getFieldList()).build();
        } catch (Exception e) {
            String errorMessage = String.format("Field create new entityField: %s", ExceptionUtils.getCauseMessage(e));
            log.error(errorMessage, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Collections.singletonMap("error", errorMessage)).build();
        }
    }

    /**
     * Builds a 400 whose body has type, value and text keys, for example type "link" with the
     * link's name as value.
     */
    private Response errorResponse(String type, Object value, String text) {
        Map<String, Object> body = new HashMap<>();
        body.put("type", type);
        body.put("value", value);
        body.put("text", text);
        return Response.status(Response.Status.BAD_REQUEST).entity(body).build();
    }

    private Response updateFieldFormatByLink(Map<String, EntityDescription> tables, Link link) {
        // Both ends of the link are looked up in tables, so each link's tables must be among the
        // schema's tables.
        String startFieldType = tables.get(link.getFromTable()).getFieldType(link.getFromField());
        String finishFieldType = tables.get(link.getToTable()).getFieldType(link.getToField());
        // Linked fields must have the same field type; a mismatch returns a 400 naming both types
        // and stops before any format change.
        if(!startFieldType.equals(finishFieldType)) {
            String errorTemplate = "Type '%s' of first field doesn't match type '%s' of second field";
            String error = String.format(errorTemplate, startFieldType, finishFieldType);
            return errorResponse("link", link.getName(), error);
        }

        EntityDTO targetFieldFormat = getFieldFormatToField(link.getToTable(), link.getToField());
        EntityField startField = tables.get(link.getFromTable()).getEntityField(link.getFromField());
        // The source field's record is written only when its current format id differs from the
        // lookup format's key, so a link that is already aligned causes no update.
        if (!startField.getFieldFormat().getFieldFormatId().equals(targetFieldFormat.getKeyValue())) {
            EntityDTO startFieldRecord =
                    QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, startField.getEntityFieldId());
            startFieldRecord.set("fieldformatid", targetFieldFormat.getKeyValue());
            startFieldRecord.doUpdate();
        }

        return Response.ok().build();
    }

    private Field getFieldDescription(EntityField entityField, List<String> uniqueFields) {
        return new Field(
                entityField.getEntityFieldId(),
                entityField.getFieldName(),
                entityField.getDisplayName(),
                entityField.getFieldType(),
                uniqueFields.contains(entityField.getFieldName()));
    }

    /**
     * Looks for an active autocomplete format that looks up this table and field in the table's
     * workspace; if none exists, it creates a lookup format with a random UUID as short name.
     */
    private EntityDTO getFieldFormatToField(String tableName, String fieldName) {
        Integer workspaceId = CacheManager.getInstance().getEntityDescription(tableName).getWorkspaceId();
        String whereQuery = "lookupentity = :entity AND lookupfield = :field "
                + "AND widgettype = :type AND workspaceid = :wsid AND isactive = 1";
        EntityDTO format = QueryUtils.select().from(EntityNameConstants.FIELDFORMAT)
                .where(whereQuery)
                .bind("entity", tableName).bind("field", fieldName)
                .bind("type", WidgetType.AUTOCOMPLETE.getName()).bind("wsid", workspaceId)
                .getRecord();

        if (format != null) {
            return format;
        }

        String shortName = CommonUtils.getRandomUUIDAsString();
        return FieldFormatUtils.createLookupFieldFormat(tableName, fieldName, workspaceId, shortName);
    }
}

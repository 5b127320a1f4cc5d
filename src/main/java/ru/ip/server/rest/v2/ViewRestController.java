/*
 * Serves the REST endpoints under /v2/view that read and change records through configured
 * displays: list and sub-view data, single records by id, shortName or filter, new-record
 * initialization, button logic (create, update, delete and custom buttons, on one row or many),
 * calendar events, and choosing which details form to open. Most handlers follow the same path.
 * They resolve a DisplayDescription and its EntityDescription through the CacheManager singleton,
 * put request data into the ContextUtils environment before any logic runs, and pass the record to
 * an ExternalLogicEngine built for the entity type. prepareSingleRecordResponse then builds the
 * single-record reply. Most handlers catch every exception and return toErrorResponse instead of
 * letting it reach the container. Button requests may be forwarded to a configured external server
 * and the remote reply relayed unchanged.
 */
package ru.ip.server.rest.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.access.DisplayAccessService;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarEventType;
import ru.ip.server.calendar.CalendarFrame;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.RecordNotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.external.ExternalAppsUtils;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EntityFieldMapping;
import ru.ip.server.logic.EntityInitializationType;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.ViewRestService;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.rest.v2.client.ViewRestClient;
import ru.ip.server.rest.v2.meta.CalendarDisplayMetadata;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.ExternalButtonRequest;
import ru.ip.server.rest.v2.request.MassUpdateComplexRequest;
import ru.ip.server.rest.v2.request.MassUpdateRequest;
import ru.ip.server.rest.v2.request.RecordInitializationRequest;
import ru.ip.server.rest.v2.request.SingleRecordRequest;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.CalendarResponse;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.rest.v2.response.SingleRecordResponse;
import ru.ip.server.rest.v2.service.DataServiceFactory;
import ru.ip.server.rest.v2.service.TimeFrameUtils;
import ru.ip.server.rest.v2.service.ViewDataService;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DataUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Every endpoint in this controller is a POST, including the read-only ones, so each can take its
 * request object as the body.
 */
@Path("/v2/view")
public class ViewRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(ViewRestController.class);

    /**
     * Format template used when prepareSingleRecordResponse finds no branch for the source
     * display's view type; the view type is filled into %s.
     */
    private static final String UNSUPPORTED_VIEW_TYPE_MESSAGE = "Unsupported viewType: %s";

    /**
     * One DisplayAccessService per controller instance. It is used only by
     * getDisplayData(DisplayDescription, DisplayDataRequest), so every list endpoint that
     * delegates there is access-checked.
     */
    DisplayAccessService displayAccessService = new DisplayAccessService();

    /**
     * Entry point for list-style data of a display given by id or name. Validation, cache lookup
     * and data loading all run inside one try block. A blank name, an unknown display or a denied
     * access check is therefore logged together with the request and returned as an error
     * response, not thrown to the container.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDisplayData(@PathParam("displayIdOrName") String displayIdOrName,
                                   DisplayDataRequest request) {
        try {
            // The guard runs before the cache lookup, so an empty or undefined path segment
            // produces a readable message naming the expected URL shape.
            if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>");
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);

            return getDisplayData(displayDescription, request);
        } catch (Exception e) {
            log.error(String.format("Failed to get getDisplayData for %s with request %s", displayIdOrName, request), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Kept for older clients. It does exactly what the /subview endpoint below does, with a
     * different path and log message, and both delegate to getSubViewDisplayData.
     */
    @Deprecated
    @POST
    @GZIP
    @NoCache
    @Path("/subgrid/{displayIdOrName}/fieldformat/{fieldFormatIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSubgridDisplayData(@PathParam("displayIdOrName") String displayIdOrName,
                                          @PathParam("fieldFormatIdOrName") String fieldFormatIdOrName,
                                          DisplayDataRequest request) {
        try {
            if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /subgrid/{displayIdOrName}/fieldformat/{fieldFormatId}");
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName);

            return getSubViewDisplayData(displayDescription, fieldFormat, request);
        } catch (Exception e) {
            log.error(String.format("Failed to get subgrid data by fieldFormat %s with request %s", fieldFormatIdOrName, request), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Returns rows of a child display filtered by a parent record. The field format's lookup
     * query, with the parent's values substituted, becomes an extra query condition.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/subview/{displayIdOrName}/fieldformat/{fieldFormatIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSubViewDisplayData(@PathParam("displayIdOrName") String displayIdOrName,
                                          @PathParam("fieldFormatIdOrName") String fieldFormatIdOrName,
                                          DisplayDataRequest request) {
        try {
            if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /subview/{displayIdOrName}/fieldformat/{fieldFormatId}");
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName);

            return getSubViewDisplayData(displayDescription, fieldFormat, request);
        } catch (Exception e) {
            log.error(String.format("Failed to get subView data for subDisplay=%s with fieldFormat %s with request %s", displayIdOrName, fieldFormatIdOrName, request), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Shared by the list endpoint and both sub-view paths. The order is fixed: the access check
     * runs first and throws on denial, then the request is applied to the context, then a
     * ViewDataService is picked by the display's view type. Nothing is caught here; exceptions
     * propagate to the calling endpoint's catch block.
     */
    public Response getDisplayData(DisplayDescription displayDescription, @NotNull DisplayDataRequest request) {
        displayAccessService.checkAccessOrThrowException(displayDescription);
        setContextByDisplayDataRequest(displayDescription, request);

        ViewDataService dataService = DataServiceFactory.getDataService(displayDescription.getViewType());

        return toSuccessResponse(dataService.getData(displayDescription, request));
    }

    /**
     * Mutates the passed request before delegating: it may replace searchFields and always
     * replaces addlQueryPart. A caller reusing the request object will see these changes.
     */
    public Response getSubViewDisplayData(DisplayDescription displayDescription, FieldFormat fieldFormat,
                                          DisplayDataRequest request) {
        EntityDTO parentRecord;
        if (request.getParentTableName() != null) {
            // With a parent table name, the parent fields are converted into a typed EntityDTO for
            // that table. The values then carry the table's field types when they are looked up by
            // name below.
            EntityDescription parentEntityDescription = CacheManager.getInstance().getEntityDescription(request.getParentTableName());
            parentRecord = Client2ServerConverter.toEntityDTO(parentEntityDescription, request.getParentFields());

            // without explicit search fields, fill them from the parent record (or the field defaults)
            if (MapUtils.isEmpty(request.getSearchFields()) && !CommonUtils.isEmpty(displayDescription.getSearchFields())) {
                // Example: the display has one search field orderId with default value D, and the
                // request has no search fields. Parent fields {orderId: 42} give searchFields
                // {orderId: 42}; parent fields without orderId give {orderId: D}.
                Map<String, Object> searchFieldsByParentRecord = new HashMap<>();
                for (SearchField searchField : displayDescription.getSearchFieldMap().values()) {
                    // Each search field is looked up on the parent record under its own field
                    // name. Only parent fields with matching names contribute.
                    Object searchFieldValue = parentRecord.get(searchField.getFieldName());
                    if (searchFieldValue == null) {
                        searchFieldValue = searchField.getDefaultValue();
                    }
                    searchFieldsByParentRecord.put(searchField.getFieldName(), searchFieldValue);
                }
                request.setSearchFields(searchFieldsByParentRecord);
            }
        } else {
            // Without a parent table name, the raw parent field map is wrapped untyped. It is used
            // only for variable substitution in the lookup query, and search fields are never
            // derived from it.
            parentRecord = new EntityDTO(request.getParentFields());
        }

        // The field format's lookup query is resolved against the parent record by
        // JavaInterpreter.resolveQueryVars. The result is stored as the request's additional query
        // part, which the data service then applies on top of the display's own filtering.
        String fieldFormatQuery = JavaInterpreter.resolveQueryVars(fieldFormat.getLookupQuery(), parentRecord);
        request.setAddlQueryPart(fieldFormatQuery);

        return getDisplayData(displayDescription, request);
    }

    /**
     * Recomputes one collapsed field of a record and persists the record. Unlike most endpoints,
     * the argument checks and cache lookups run outside the try block, so their exceptions reach
     * the container instead of becoming an error response.
     */
    @POST
    @Path("/{displayIdOrName}/updatecollapsedfield/{fieldName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCollapsedFieldValue(@PathParam("displayIdOrName") String displayIdOrName,
                                              @PathParam("fieldName") String fieldName,
                                              SingleRecordRequest singleRecordRequest) {
        if (Boolean.TRUE.equals(CommonUtils.isEmptyOrUndefined(displayIdOrName))) {
            throw new IllegalArgumentException("Please provide displayIdOrName for request /{displayIdOrName}/updatecollapsedfield/{fieldName}");
        }
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(fieldName))) {
            throw new IllegalArgumentException("Can't update collapsed value for Field " + fieldName + ". Value is null or empty");
        }

        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());

        // The record comes entirely from the client's field map. It is never reloaded from
        // storage, so the update and the response work on the values the client sent.
        EntityDTO parentRecord = Client2ServerConverter.toEntityDTO(entityDescription, singleRecordRequest.getFields());

        try {
            // The collapsed value is derived from the record's other fields before updateEntity
            // runs, so the persisted record already carries the new value.
            parentRecord.set(fieldName, DataUtils.getFieldCollapsedValue(fieldName, parentRecord));
            externalEngine.updateEntity(parentRecord);
        } catch (Exception e) {
            log.error("Failed to update collapsed value for field " + fieldName, e);
            return toErrorResponse(e);
        }

        // The response is built from the in-memory record after the update, with the new collapsed
        // value already set.
        SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, parentRecord);
        return toSuccessResponse(singleRecordResponse);
    }

    /**
     * Returns the exception-type events of one calendar inside a requested time range, plus
     * calendar metadata. The range bounds come from the request's search fields.
     */
    @POST
    @Path("/calendar/{calendarIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCalendarData(@PathParam("calendarIdOrName") String calendarIdOrName,
                                    DisplayDataRequest request) {
        try {
            // A numeric path value builds a CalendarDescription directly from the id; any other
            // value is looked up by name in the cache. Example: "17" gives new
            // CalendarDescription(17), and a name such as "workCalendar" goes through
            // getCalendarDescription.
            CalendarDescription calendarDescription = CastUtils.isNumberContent(calendarIdOrName) ?
                    new CalendarDescription(CastUtils.getIntegerValue(calendarIdOrName))
                    : CacheManager.getInstance().getCalendarDescription(calendarIdOrName);

            // TimeFrameUtils turns the search fields into a from/to pair. Either side may be
            // empty; the two checks below reject that case with a message naming the missing
            // field.
            Pair<DateTime, DateTime> timeFrame = TimeFrameUtils.extractFromToDateTime(request.getSearchFields());
            DateTime fromDateTime = timeFrame.getLeft();
            DateTime toDateTime = timeFrame.getRight();

            ValidationUtils.throwIllegalArgumentExceptionIfEmpty(fromDateTime, "Please provide fromDateTime field in milliseconds");
            ValidationUtils.throwIllegalArgumentExceptionIfEmpty(toDateTime, "Please provide toDateTime field in milliseconds");

            // The placeholders :_f_start and :_f_end in this condition must match the names bound
            // below, which omit the colon. Renaming one side without the other leaves the
            // parameters unbound.
            String timeFrameQuery = CalendarFrame.getTimeFrameQuery(
                    "startTime",
                    "endTime", ":_f_start", ":_f_end");

            // Calculated, linked and array fields are skipped, so each event row holds only its
            // stored columns. Only event types in CalendarEventType.getExceptionTypes() are
            // returned.
            List<EntityDTO> events = QueryUtils.select().from(EntityNameConstants.CALENDAREVENT)
                    .skipCalculatedFields(true).skipLinkedFields(true).skipArrayFields(true)
                    .where("calendarId=:_c_id").bind("_c_id", calendarDescription.getCalendarId())
                    .andWhere(timeFrameQuery)
                    .bind("_f_start", CastUtils.getTimestampValue(fromDateTime)).bind("_f_end", CastUtils.getTimestampValue(toDateTime))
                    .andWhere("eventType in (:_day_types)")
                    .bind("_day_types", CalendarEventType.getExceptionTypes())
                    .getRecordList();

            CalendarResponse calendarResponse = new CalendarResponse();
            calendarResponse.setMetadata(new CalendarDisplayMetadata(calendarDescription));
            // Each event is sent as its plain field list, not as a full EntityDTO.
            calendarResponse.setEvents(events.stream().map(EntityDTO::getFieldList).collect(Collectors.toList()));

            return toSuccessResponse(calendarResponse);
        } catch (Exception e) {
            log.error("Failed to getCalendarData by calendarIdOrName=" + calendarIdOrName, e);
            return toErrorResponse(e);
        }
    }

    /**
     * Fetches one record of a display by numeric key or by shortName. The context is set from the
     * request before the lookup, so any display logic run later sees the request's search fields.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/row/{entityIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityById(@PathParam("displayIdOrName") String displayIdOrName,
                                  @PathParam("entityIdOrName") String entityIdOrName,
                                  DisplayDataRequest displayDataRequest) {
        try {
            if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/row/<entityIdOrName>");
            }

            if (CommonUtils.isEmptyOrUndefined(entityIdOrName)) {
                throw new IllegalArgumentException("Please provide entityIdOrName for request /v2/view/<displayIdOrName>/row/<entityIdOrName>");
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            setContextByDisplayDataRequest(displayDescription, displayDataRequest);

            return getEntityById(displayDescription, entityIdOrName);
        } catch (Exception e) {
            log.error("Failed to getEntityById by displayIdOrName=" + displayIdOrName + ", entityIdOrName=" + entityIdOrName, e);
            return toErrorResponse(e);
        }
    }

    /**
     * Repeats the identifier check because it can be called with a value that did not pass the
     * endpoint's guard. The literal "undefined" is rejected here as well as empty and null.
     */
    private Response getEntityById(DisplayDescription displayDescription, String entityIdOrShortName) {
        if (entityIdOrShortName == null || entityIdOrShortName.isEmpty() || "undefined".equals(entityIdOrShortName)) {
            throw new IllegalArgumentException("Please provide record identifier (id/shortName)");
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        EntityField keyField = getKeyEntityField(displayDescription, entityDescription);

        // getEntityByIdOrShortName already throws when zero or several rows match. The null/empty
        // check below covers a single row that comes back empty.
        EntityDTO entityDTO = getEntityByIdOrShortName(entityDescription, keyField, entityIdOrShortName);

        if (entityDTO == null || entityDTO.isEmpty()) {
            throw new LocalizedNotFoundException("Common.recordIdNotFoundInTable", entityIdOrShortName, entityDescription.getLocalizedDisplayName());
        }

        ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
        // processDisplay runs the entity's display-time logic on the loaded record before the
        // response is built. Any values it changes are therefore what the client receives.
        externalLogicEngine.processDisplay(entityDTO);

        SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, entityDTO);
        singleRecordResponse.setOriginDisplayId(displayDescription.getDisplayId());

        return toSuccessResponse(singleRecordResponse);
    }


    /**
     * Fetches a single record matching the request's filter within the display. The inner method
     * catches its own exceptions and returns an error response, so only failures in the name
     * check, the cache lookup or setting the context reach the log call here.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/row_by_filter")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityByFilter(@PathParam("displayIdOrName") String displayIdOrName,
                                      DisplayDataRequest displayDataRequest) {
        try {
            if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/row_by_filter");
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            setContextByDisplayDataRequest(displayDescription, displayDataRequest);

            return getEntityByFilter(displayDescription, displayDataRequest);
        } catch (Exception e) {
            log.error("Failed getEntityByFilter from " + displayIdOrName + ": " + ExceptionUtils.getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }

    /**
     * The query is built with appendDisplayFilter false, so the display's own filterQuery is not
     * applied. Only the access restriction, the request or user-settings filter, the additional
     * query part and the display search data are used.
     */
    private Response getEntityByFilter(DisplayDescription displayDescription, DisplayDataRequest displayDataRequest) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, displayDataRequest, false);
            EntityDTO entityDTO = query.getRecord();

            if (entityDTO == null || entityDTO.isEmpty()) {
                // No matching record becomes NotFoundException, which the catch below turns into
                // an error response.
                throw new NotFoundException("Record not found");
            }

            ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            externalLogicEngine.processDisplay(entityDTO);

            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, entityDTO);
            singleRecordResponse.setOriginDisplayId(displayDescription.getDisplayId());

            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Builds a new, unsaved record for a display, optionally seeded from a parent record. The
     * searchFields and env vars are placed in the context before the engine runs, so the
     * initialization logic can read them.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/init")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response initializeViewById(@PathParam("displayIdOrName") String displayIdOrName,
                                       RecordInitializationRequest initRequest) {
        try {
            if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/init");
            }

            ContextUtils.addEnvironmentVar("searchFields", initRequest.getSearchFields());
            ContextUtils.setEnvironmentVars(initRequest.getEnvVars());
            DisplayDescription resultDisplaySettings = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            // Read-only displays cannot create records, so initialization is refused before any
            // engine work runs.
            if (resultDisplaySettings.isReadOnly()) {
                throw new ServerException("Добавление новых объектов для представления " + resultDisplaySettings.getDisplayName() + " не поддерживается.");
            }

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(resultDisplaySettings.getEntityTypeId());
            // A missing init type defaults to NEW. Example: no initType gives NEW, sourceEntity
            // stays null, and the engine initializes from scratch with initializeEntity(NEW,
            // null).
            EntityInitializationType initializationType = CommonUtils.emptySub(initRequest.getInitType(), EntityInitializationType.NEW);
            EntityDTO sourceEntity = null;

            // Every type other than NEW needs a source record. parentDisplay wins over
            // parentTableName when both are sent, and having neither throws before any engine
            // call.
            if (initializationType != EntityInitializationType.NEW) {
                EntityDescription parentEntityDescription;
                if (initRequest.getParentDisplay() != null) {
                    DisplayDescription sourceDisplaySettings = CacheManager.getInstance().getDisplayDescriptionByIdOrName(initRequest.getParentDisplay());
                    parentEntityDescription = CacheManager.getInstance().getEntityDescription(sourceDisplaySettings.getEntityTypeId());
                } else if (initRequest.getParentTableName() != null) {
                    parentEntityDescription = CacheManager.getInstance().getEntityDescription(initRequest.getParentTableName());
                } else {
                    throw new IllegalArgumentException("Please provide parentDisplay or parentTableName for " + initializationType + " initialization type");
                }
                // The parent fields are typed by the parent entity's description, not by the
                // display's entity, because they describe the source record.
                sourceEntity = new EntityDTO(parentEntityDescription, initRequest.getParentFields());
            }
            EntityDTO entityDTO = externalEngine.initializeEntity(initializationType, sourceEntity);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(resultDisplaySettings.getEntityTypeId());
            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(resultDisplaySettings, entityDescription, entityDTO);
            singleRecordResponse.setOriginDisplayId(resultDisplaySettings.getDisplayId());
            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            // The stack trace is printed instead of logged through log, and the failure is still
            // returned as an error response.
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Creation is processing of the fixed CREATE button, so it goes through processButton and may
     * be forwarded to an external server like any other button.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createEntity(@PathParam("displayIdOrName") String displayIdOrName,
                                 SingleRecordRequest singleRecordRequest) {
        return processButton(displayIdOrName, ExternalLogicEngine.CREATE_BUTTON_ID, singleRecordRequest);
    }

    /**
     * Update is processing of the fixed UPDATE button through processButton, with the same
     * forwarding rules as any other button.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/update")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateEntity(@PathParam("displayIdOrName") String displayIdOrName,
                                 SingleRecordRequest singleRecordRequest) {
        return processButton(displayIdOrName, ExternalLogicEngine.UPDATE_BUTTON_ID, singleRecordRequest);
    }

    /**
     * Deletion is processing of the fixed DELETE button through processButton, with the same
     * forwarding rules as any other button.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteEntity(@PathParam("displayIdOrName") String displayIdOrName,
                                 SingleRecordRequest singleRecordRequest) {
        return processButton(displayIdOrName, ExternalLogicEngine.DELETE_BUTTON_ID, singleRecordRequest);
    }

    /**
     * Runs one button's logic on the posted record. The path pattern accepts digits only, so
     * non-numeric button ids never reach this method. The name check runs outside any try block
     * and throws to the container.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/process/{buttonId : \\d+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response processButton(@PathParam("displayIdOrName") String displayIdOrName,
                                  @PathParam("buttonId") int buttonId,
                                  SingleRecordRequest singleRecordRequest) {
        if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
            throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/process/<buttonId>");
        }

        // searchFields are added to the context only when the client sent them, so a request
        // without them leaves any existing value in place.
        if (Objects.nonNull(singleRecordRequest.getSearchFields())) {
            ContextUtils.addEnvironmentVar("searchFields", singleRecordRequest.getSearchFields());
        }

        Button button = CacheManager.getInstance().getButton(buttonId);

        // Forwarding needs three conditions: the button is flagged to run on an HLO server, it
        // names one, and this node is not itself in HLO mode. Example: flag true, server "X", HLO
        // mode off means forward to X; with HLO mode on, this node runs the button itself instead
        // of forwarding again.
        boolean needToExecuteOnHLO = button.getRunOnHLOServer() && !CommonUtils.isEmpty(button.getHloServer())
                && !SystemProperties.getInstance().getIsHloModeOn();

        if (needToExecuteOnHLO) {
            log.info("Forwarding request to HLO Service: " + button.getHloServer());
            return processButtonOnHLOServer(button.getHloServer(), displayIdOrName, buttonId, singleRecordRequest);
        }

        return processButtonLocal(displayIdOrName, buttonId, singleRecordRequest);
    }

    /**
     * Receives a button run requested by another application node. ExternalAppsUtils does the work
     * and may call back into this controller, which is passed in. On success the reply is an empty
     * BaseServerResponse, not the processed record.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/process/external/{buttonId : \\d+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response processButtonFromExternalNode(@Context UriInfo uriInfo,
                                                  @PathParam("displayIdOrName") String displayIdOrName,
                                                  @PathParam("buttonId") int buttonId,
                                                  ExternalButtonRequest externalButtonRequest) {
        try {
            ExternalAppsUtils.runExternalButtonLogic(uriInfo, displayIdOrName, buttonId, externalButtonRequest, this);
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            // Catching Exception also swallows InterruptedException, so the thread's interrupt
            // flag is set again for code further up the stack to see.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return toErrorResponse(e);
        }
    }

    /**
     * Runs the button here with no external execution log, so a failure only prints and returns an
     * error response.
     */
    public Response processButtonLocal(String displayIdOrName, int buttonId, SingleRecordRequest singleRecordRequest) {
        return processButtonLocal(displayIdOrName, buttonId, singleRecordRequest, null);
    }

    /**
     * The single place where local button errors are caught. None of the helpers it calls catch,
     * so any failure below ends in this catch block. The timer is stopped in finally on success
     * and failure alike.
     */
    public Response processButtonLocal(String displayIdOrName, int buttonId, SingleRecordRequest singleRecordRequest, EntityDTO externalExecLog) {
        ExecutionTimer timer = new ExecutionTimer(ViewRestController.class, "processButtonLocal", 2000L);

        try {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            // GANTT and SCHEDULE_PLANNER rows may come from a query-based entity, so they take the
            // mapping path. Every other view type takes the default path.
            if (displayDescription.getViewType() == ViewType.GANTT
                    || displayDescription.getViewType() == ViewType.SCHEDULE_PLANNER) {
                return processButtonLocalQueryBasedEntityType(displayDescription, buttonId, singleRecordRequest);
            }
            return processButtonLocalDefault(displayDescription, buttonId, singleRecordRequest);
        } catch (Exception e) {
            // When the run was triggered from another node, its execution log record is marked
            // FAILED and saved before the error response is returned, so the source node can see
            // the outcome.
            if (!CommonUtils.isEmpty(externalExecLog)) {
                externalExecLog.set("status", "FAILED");
                externalExecLog.doUpdate();
                log.INFO(externalExecLog.getAsString("calculatingTag") + " Остановлено с ошибкой выполнение логики кнопки '" + buttonId + "' из другого экземпляра приложения " + externalExecLog.getAsString("sourceNode"));
            }
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        } finally {
            timer.stop();
        }
    }

    /**
     * Converts the client's fields to a typed record, runs the button, and answers with the
     * details form chosen for the source display.
     */
    private Response processButtonLocalDefault(DisplayDescription displayDescription, int buttonId, SingleRecordRequest singleRecordRequest) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        EntityDTO processedEntity = processButtonLogicLocalDefault(entityDescription, buttonId, singleRecordRequest);

        SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, processedEntity);

        return toSuccessResponse(singleRecordResponse);
    }

    /**
     * Gantt-style rows can belong to a query-sourced entity, which cannot be processed directly.
     * If the display's entity is not query-sourced, this falls back to the default path. Otherwise
     * the row must carry both the key value, under the display's keyField, and the id or name of a
     * target display, under detailsDisplayIdField.
     */
    private Response processButtonLocalQueryBasedEntityType(DisplayDescription displayDescription, int buttonId,
                                                            SingleRecordRequest singleRecordRequest) {
        Integer entityId = CastUtils.getIntegerValue(singleRecordRequest.getFields().get(displayDescription.getKeyField()));
        String detailsDisplayField = displayDescription.getDetailsDisplayIdField();
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        if (!entityDescription.isQuerySourceType()) {
            return processButtonLocalDefault(displayDescription, buttonId, singleRecordRequest);
        }

        // Example: with keyField "id" and detailsDisplayIdField "card", the row {id: 5, card:
        // "taskCard"} loads record 5 of taskCard's entity type.
        String targetDisplayIdOrName = CastUtils.getStringValue(singleRecordRequest.getFields().get(detailsDisplayField));
        DisplayDescription targetDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(targetDisplayIdOrName);
        EntityDescription targetEntityDescription = CacheManager.getInstance().getEntityDescription(targetDisplayDescription.getEntityTypeId());

        ExternalLogicEngine externalEngine = new ExternalLogicEngine(targetDisplayDescription.getEntityTypeId());
        EntityDTO entityToProcess = externalEngine.getEntity(entityId);

        // The update mapping copies the row's edited values from the query-based entity onto the
        // loaded real record before the button runs. Without it, the button would see only the
        // stored values.
        EntityFieldMapping entityFieldMapping = new EntityFieldMapping(displayDescription.getEntityTypeId(), targetDisplayDescription.getEntityTypeId());
        entityFieldMapping.processUpdateMapping(new EntityDTO(singleRecordRequest.getFields()), entityToProcess);

        EntityDTO processedEntity = externalEngine.processButton(buttonId, entityToProcess);

        // The reply is built for the target display and its entity, not for the Gantt-style
        // display the request came through.
        SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(targetDisplayDescription, targetEntityDescription, processedEntity);

        return toSuccessResponse(singleRecordResponse);
    }

    /**
     * Entity-returning dispatch used by the complex rows action. Only GANTT takes the mapping path
     * here; every other view type, SCHEDULE_PLANNER included, goes to the default path.
     */
    private EntityDTO processButtonLogicLocal(DisplayDescription displayDescription,
                                              EntityDescription entityDescription,
                                              int buttonId,
                                              SingleRecordRequest singleRecordRequest) {

        if (displayDescription.getViewType() == ViewType.GANTT) {
            return processButtonLogicLocalGantt(displayDescription, entityDescription, buttonId, singleRecordRequest);
        }
        return processButtonLogicLocalDefault(entityDescription, buttonId, singleRecordRequest);
    }

    /**
     * Runs the button on a record built from the client's fields and returns the engine's result
     * without building a response.
     */
    private EntityDTO processButtonLogicLocalDefault(EntityDescription entityDescription,
                                                     int buttonId,
                                                     SingleRecordRequest singleRecordRequest) {
        ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
        EntityDTO entityToProcess = Client2ServerConverter.toEntityDTO(entityDescription, singleRecordRequest.getFields());

        return externalEngine.processButton(buttonId, entityToProcess);
    }

    /**
     * Same steps as processButtonLocalQueryBasedEntityType, returning the processed entity instead
     * of a response. It falls back to the default logic when the entity is not query-sourced.
     */
    private EntityDTO processButtonLogicLocalGantt(DisplayDescription displayDescription,
                                                   EntityDescription entityDescription,
                                                   int buttonId,
                                                   SingleRecordRequest singleRecordRequest) {
        Integer entityId = CastUtils.getIntegerValue(singleRecordRequest.getFields().get(displayDescription.getKeyField()));
        String detailsDisplayField = displayDescription.getDetailsDisplayIdField();

        if (!entityDescription.isQuerySourceType()) {
            return processButtonLogicLocalDefault(entityDescription, buttonId, singleRecordRequest);
        }

        String targetDisplayIdOrName = CastUtils.getStringValue(singleRecordRequest.getFields().get(detailsDisplayField));
        DisplayDescription targetDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(targetDisplayIdOrName);
        ExternalLogicEngine externalEngine = new ExternalLogicEngine(targetDisplayDescription.getEntityTypeId());
        EntityDTO entityToProcess = externalEngine.getEntity(entityId);

        EntityFieldMapping entityFieldMapping = new EntityFieldMapping(displayDescription.getEntityTypeId(), targetDisplayDescription.getEntityTypeId());
        entityFieldMapping.processUpdateMapping(new EntityDTO(singleRecordRequest.getFields()), entityToProcess);

        return externalEngine.processButton(buttonId, entityToProcess);
    }

    /**
     * Sends the button run to another application and relays its reply. The hloServer argument is
     * the shortName of an external_application record and is replaced by the server that
     * findExternalServer resolves from that record.
     */
    private Response processButtonOnHLOServer(String hloServer, String displayIdOrName, int buttonId, SingleRecordRequest singleRecordRequest) {
        if (hloServer == null) {
            throw new IllegalArgumentException("hloServer can't be null");
        }
        try {
            EntityDTO externalApplication = QueryUtils.getRecordByShortName("external_application", hloServer);

            hloServer = ExternalAppsUtils.findExternalServer(externalApplication);

            ViewRestClient viewRestClient = new ViewRestClient(hloServer);

            HttpResponse hloResponse = viewRestClient.processExternalButton(displayIdOrName, buttonId, singleRecordRequest);

            // The remote status code is passed through as-is, so a remote error keeps its status
            // instead of being rewrapped as an error response from this node.
            Response.ResponseBuilder responseBuilder = Response.status(hloResponse.getStatusLine().getStatusCode());

            for (Header header : hloResponse.getAllHeaders()) {
                // Content-Length and Transfer-Encoding describe how the remote body was framed.
                // The body is re-sent here as a new string entity, so copying them could
                // contradict the framing of this node's own response.
                if ("Content-Length".equalsIgnoreCase(header.getName())
                        || "Transfer-Encoding".equalsIgnoreCase(header.getName())) {
                    continue;
                }
                responseBuilder.header(header.getName(), header.getValue());
            }

            // The whole remote body is read into a string with EntityUtils.toString, which also
            // consumes the remote entity.
            return responseBuilder.entity(EntityUtils.toString(hloResponse.getEntity())).build();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Decides which form the client should open for a record, checked in order. First a view name
     * calculated by ViewRestService for DETAILS; then, for a single-record display, the display
     * itself; for a list display, a details display id read from the record, else the display's
     * configured one; for GANTT or SCHEDULE_PLANNER, a DETAILS display built on the fly for the
     * entity type. Anything else throws ServerException.
     */
    private SingleRecordResponse prepareSingleRecordResponse(DisplayDescription sourceDisplayDescription, EntityDescription entityDescription, EntityDTO processedRecord) {
        String calculatedViewName = ViewRestService.getDisplayViewName(sourceDisplayDescription, entityDescription, ViewType.DETAILS, processedRecord);
        SingleRecordResponse singleRecordResponse = null;

        if (calculatedViewName != null) {
            singleRecordResponse = new SingleRecordResponse(calculatedViewName, processedRecord);
        } else if (ViewType.isSingleRecordType(sourceDisplayDescription.getViewType())) {
            singleRecordResponse = new SingleRecordResponse(sourceDisplayDescription, processedRecord);
        } else if (ViewType.isListType(sourceDisplayDescription.getViewType())) {
            // Example: detailsDisplayIdField "cardId" and a record with cardId 12 give display 12.
            // If cardId is null, the display's detailsDisplayId, say 7, is the substitute. If both
            // are empty, ValidationException is thrown.
            Integer detailsDisplayId = null;

            if (sourceDisplayDescription.getDetailsDisplayIdField() != null) {
                detailsDisplayId = processedRecord.getAsInteger(sourceDisplayDescription.getDetailsDisplayIdField());
            }
            detailsDisplayId = CommonUtils.nullSub(detailsDisplayId, sourceDisplayDescription.getDetailsDisplayId());

            if (CommonUtils.isEmpty(detailsDisplayId)) {
                throw new ValidationException("Для настроек отображения " + sourceDisplayDescription.getViewName() + " не задан экран для перехода в форму одной записи или поле с id экрана одной записи.");
            }
            singleRecordResponse = new SingleRecordResponse(detailsDisplayId, processedRecord);
        } else if (ViewType.GANTT == sourceDisplayDescription.getViewType() || ViewType.SCHEDULE_PLANNER == sourceDisplayDescription.getViewType()){
            // Gantt-style displays have no configured details form, so a DETAILS description for
            // the same entity type is built from scratch.
            DisplayDescription detailsDisplayDescription = new DisplayDescription(sourceDisplayDescription.getEntityTypeId(), ViewType.DETAILS);
            singleRecordResponse = new SingleRecordResponse(detailsDisplayDescription, processedRecord);
        }

        if (singleRecordResponse == null) {
            throw new ServerException(String.format(UNSUPPORTED_VIEW_TYPE_MESSAGE, sourceDisplayDescription.getViewType()));
        }
        singleRecordResponse.setOriginDisplayId(sourceDisplayDescription.getDisplayId());
        // Field access flags in the response metadata are recalculated for the record's workflow
        // step, so editability follows the record's current step.
        singleRecordResponse.getMetadata().getEntity().updateFieldAccessProperties(processedRecord.getWorkflowStepId());

        return singleRecordResponse;
    }

    /**
     * Builds a condition OR-ing a key match and a shortName match, so one value can identify a
     * record either way. Example: integer key id, entity with a shortName field, value "42" gives
     * "id=:_id_value or shortName=:_sn_name" with 42 and "42" bound. The value "main" gives only
     * the shortName clause. With no shortName field, "main" gives no clause and ServerException.
     */
    private EntityDTO getEntityByIdOrShortName(EntityDescription entityDescription, EntityField keyField, String entityIdOrShortName) {
        Map<String, Object> bindingMap = new HashMap<>();
        List<String> whereParts = new ArrayList<>();

        if ((keyField.getSystemDataType() == SystemDataType.INTEGER && CastUtils.isNumberContent(entityIdOrShortName)) ||
                keyField.getSystemDataType() == SystemDataType.STRING) {
            // The identifier is converted to the key field's type, so an integer key is bound as a
            // number, not as text.
            bindingMap.put("_id_value", CastUtils.toType(entityIdOrShortName, keyField.getSystemDataType()));
            whereParts.add(keyField.getFieldName() + "=:_id_value");
        }
        if (entityDescription.hasField(FieldNameConstants.SHORT_NAME)) {
            whereParts.add(FieldNameConstants.SHORT_NAME + "=:_sn_name");
            bindingMap.put("_sn_name", entityIdOrShortName);
        }

        if (CommonUtils.isEmpty(whereParts)) {
            throw new ServerException("Невозможно найти запись в таблице "
                    + entityDescription.getTableName() + " по значению " + entityIdOrShortName + " ключевого поля "
                    + keyField.getFieldName() + "/shortName");
        }

        SimpleQuery query = QueryUtils.select().from(entityDescription)
                .where(CommonUtils.join(whereParts, " or "))
                .bind(bindingMap);

        // The entity's access restriction is added to the query, and
        // getRestrictionQueryOrThrowException can throw before any database read.
        appendRestrictionQueryOrThrowException(entityDescription, query);

        List<EntityDTO> recordList = query.getRecordList();

        int listSize = CommonUtils.size(recordList);

        // Exactly one row is required. The key and shortName clauses can match two different
        // records, which is why several rows are possible and rejected.
        if (listSize == 1) {
            return recordList.get(0);
        }

        if (listSize == 0) {
            throw new RecordNotFoundException("Запись " + entityIdOrShortName
                    + " не найдена в таблице " + entityDescription.getTableName());
        }

        // For several matches, the SQL and its bindings are logged before the error, showing which
        // clauses matched.
        log.error("getEntityByIdOrShortName sql:\n" + query.getQuery() +
                "\nbindings: " + query.getQueryBuilder().getBindingMap());

        throw new ValidationException("Найдено " + listSize + " (более одной) записей в таблице "
                + entityDescription.getTableName() + " по id/shortName=" + entityIdOrShortName);
    }

    /**
     * The display's keyField overrides the entity's key field when it is set.
     * getEntityFieldOrThrowException then requires the chosen name to exist on the entity.
     * ValidationException is thrown only when neither name is available.
     */
    private EntityField getKeyEntityField(DisplayDescription displayDescription, EntityDescription entityDescription) {
        String keyFieldName = CommonUtils.emptySub(displayDescription.getKeyField(), entityDescription.getKeyFieldName());

        if (keyFieldName != null) {
            return entityDescription.getEntityFieldOrThrowException(keyFieldName);
        }

        throw new ValidationException("Невозможно определить ключевое поле для настроек отображения " + displayDescription.getViewName());
    }

    /**
     * Applies the conditions in order: access restriction, then the request or user-settings
     * filter, then the additional query part. The display's search data is attached to the query.
     * With appendDisplayFilter true, the display's filterQuery is added with its parameters
     * resolved from the search field values.
     */
    private SimpleQuery prepareBaseQuery(DisplayDescription displayDescription, EntityDescription entityDescription, DisplayDataRequest request, boolean appendDisplayFilter) {
        SimpleQuery query = QueryUtils.select().from(entityDescription);

        appendRestrictionQueryOrThrowException(entityDescription, query);
        query.andWhere(getQueryFilter(request, displayDescription, entityDescription));
        query.andWhere(request.getAddlQueryPart());
        query.setDisplayData(request.getDisplaySearchFields());

        if (appendDisplayFilter) {
            query.andWhere(SQLUtils.resolveQueryParameters(displayDescription.getFilterQuery(),
                    request.getDisplaySearchFields().getSearchFieldValues()));
        }

        return query;
    }

    /**
     * An explicit JSON filter in the request replaces the display's user-settings filter; the two
     * are never combined.
     */
    private QueryFilter getQueryFilter(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        if (request.getFilter() != null) {
            return JsonFilterBuilder.getFilter(entityDescription, request.getFilter());
        }

        return displayDescription.getUserSettingsAddlFilterQuery();
    }

    private void appendRestrictionQueryOrThrowException(EntityDescription entityDescription, SimpleQuery query) {
        query.andWhere(EntityAccess.getRestrictionQueryOrThrowException(entityDescription));
    }

    /**
     * Runs one button over many rows at once. Rows are loaded by their key values, and the list is
     * passed to the engine in a single processButton call. The reply describes the display, not
     * the changed rows.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/process_rows_action/{buttonId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response processRowsAction(@PathParam("displayIdOrName") String displayIdOrName,
                                      @PathParam("buttonId") int buttonId,
                                      MassUpdateRequest massUpdateRequest) {
        try {
            if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/process_rows_action/<buttonId>");
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            setContextByDisplayDataRequest(displayDescription, massUpdateRequest);

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

            // Row ids are matched against the display's key field, or the entity's key field when
            // the display sets none.
            List<EntityDTO> entityList = QueryUtils.select().from(entityDescription)
                    .where(getKeyEntityField(displayDescription, entityDescription).getFieldName() + " in (:_ids)").bind("_ids", massUpdateRequest.getEntityIds())
                    .setDisplayData(massUpdateRequest.getDisplaySearchFields())
                    .getRecordList();

            // recordList and updateFields are placed in the context before the engine runs, so the
            // button logic can read the loaded rows and the requested new values.
            ContextUtils.addEnvironmentVar("recordList", entityList);
            ContextUtils.addEnvironmentVar("updateFields", massUpdateRequest.getUpdateFields());

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            externalEngine.processButton(buttonId, entityList);

            ListRecordResponse listResponse = new ListRecordResponse(displayDescription);

            return toSuccessResponse(listResponse);
        } catch (Exception e) {
            log.error("Failed process rowsAction buttonId=" + buttonId + ", massUpdateRequest=" + massUpdateRequest);
            return toErrorResponse(e);
        }
    }

    /**
     * Runs the button separately for each record in a map from id to changed fields. Records are
     * processed one after another, and the first exception stops the loop. Records processed
     * before it keep their results while the client gets an error response.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/process_complex_rows_action/{buttonId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response processComplexRowsAction(@PathParam("displayIdOrName") String displayIdOrName,
                                             @PathParam("buttonId") int buttonId,
                                             MassUpdateComplexRequest updateComplexRequest) {
        try {
            if (CommonUtils.isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/process_complex_rows_action/<buttonId>");
            }

            // searchFields are set in the context once, before the loop, so every record's button
            // run sees the same values.
            ContextUtils.addEnvironmentVar("searchFields", updateComplexRequest.getSearchFields());

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

            updateComplexRequest.getComplexUpdateFields().forEach((id, updateFields) -> {
                // The id is written into the client's own field map under the entity's key field
                // name, not the display's keyField. Example: {7: {status: "done"}} with key id
                // becomes {status: "done", id: 7}.
                updateFields.put(entityDescription.getKeyFieldName(), id);
                SingleRecordRequest updateRequest = new SingleRecordRequest();
                updateRequest.setFields(updateFields);
                processButtonLogicLocal(displayDescription, entityDescription, buttonId, updateRequest);
            });
            BaseServerResponse baseServerResponse = new BaseServerResponse();

            return toSuccessResponse(baseServerResponse);
        } catch (Exception e) {
            log.error("Failed process rowsAction buttonId=" + buttonId + ", updateComplexRequest=" + updateComplexRequest);
            return toErrorResponse(e);
        }
    }

    /**
     * Computes which details form fits the posted fields without reading storage or running any
     * logic. The record is built only from the client's fields and passed to
     * prepareSingleRecordResponse.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/details")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDetailsDisplay(@PathParam("displayIdOrName") String displayIdOrName,
                                      SingleRecordRequest singleRecordRequest) {
        try {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

            EntityDTO entityToProcess = Client2ServerConverter.toEntityDTO(entityDescription, singleRecordRequest.getFields());

            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, entityToProcess);
            singleRecordResponse.setOriginDisplayId(displayDescription.getDisplayId());

            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            log.error("Failed calculate details display by currentDisplay=" + displayIdOrName + ", singleRecordRequest=" + singleRecordRequest);

            return toErrorResponse(e);
        }
    }
}

package ru.ip.server.rest.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.sql.TreeQueryBuilder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetTypeUtils;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.LookupListRequest;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Holds no instance state; each request works only with its parameters and the CacheManager
 * singleton.
 */
@Path("/v2/fieldformat")
public class FieldFormatRestController implements ApiV2RestController {

    /**
     * Format pattern for the wrappers' log lines: the operation name, the field format identity
     * from the path, and the cause message from ExceptionUtils.getCauseMessage.
     */
    private static final String EXCEPTION_BASE_MESSAGE = "Failed to execute %s for %s: %s";
    /**
     * A localization key, not message text; LocalizationService resolves it with entityType and
     * entityFieldName as arguments when the lookup_data endpoint fails.
     */
    private static final String LOCALIZATION_DISTINCT_DATA_EXCEPTION_MESSAGE = "FieldFormatRestController.distinctDataExceptionMessage";

    private static final Log log = Log.getLogger(FieldFormatRestController.class);

    /**
     * Returns lookup entries for one field of one entity type as a JSON array of strings. The
     * field's search FieldFormat picks the mode: combobox-family widgets list the distinct values
     * of the field itself, and any other widget joins to the referenced entity and lists key,
     * display text and an optional icon. A null payload fails at its first getter and ends in the
     * error response.
     */
    @POST
    @Path("/lookup_data/{entityType}/{entityFieldName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupValuesByName(@PathParam("entityType") final String entityType,
                                          @PathParam("entityFieldName") final String entityFieldName,
                                          final LookupListRequest payload) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(entityType);
            // Throws when the name is not a field of the entity, and the catch block below turns
            // that into the error response.
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(entityFieldName);
            FieldFormat searchFieldFormat = entityField.getSearchFieldFormat();
            // COMBOBOX - справочником является само поле
            if (WidgetTypeUtils.isComboboxFamily(searchFieldFormat.getWidgetType())) {
                SimpleQuery query = QueryUtils.select(Collections.singletonList(entityField.getFieldName()))
                        .distinct(entityField.getFieldName())
                        .from(entityField.getEntityTypeId());
                // startRow and count go straight into limitWithOffset; for example, startRow 20
                // with count 10 asks for a page of 10 rows after the first 20.
                Optional.ofNullable(payload.getPaging()).ifPresent(paging -> query.limitWithOffset(paging.getStartRow(), paging.getCount()));
                // andWhere adds the JSON filter to any condition already on the query, and the
                // filter is built against the owning entity's description.
                Optional.ofNullable(payload.getFilter()).ifPresent(filters -> query.andWhere(JsonFilterBuilder.getFilter(entityDescription, filters).toQueryPart()));
                List<Object> values = query.getObjectList();
                // Each distinct value is combined with its display text from the field format
                // through PresentationUtils.appendDisplayValue, giving one string per value.
                List<String> resultList = values.stream()
                        .map(value -> PresentationUtils.appendDisplayValue(value, searchFieldFormat.getLookupValueDisplay(value)))
                        .collect(Collectors.toList());
                return Response.ok(resultList).build();
            } else {
                // Prefixes a field of the referenced entity with this field's name so the query
                // builder joins through the reference; both the display field and the icon field
                // go through it.
                Function<String, String> makeJoinChain = fieldName -> QueryBuilderHelper.makeJoinChain(entityFieldName, fieldName);
                String dspFieldName = makeJoinChain.apply(searchFieldFormat.getLookupFieldDisplay());
                // The list is mutable because the icon column is added only when the field format
                // defines one.
                List<String> selectFields = new ArrayList<>(Arrays.asList(
                        entityField.getFieldName(),
                        dspFieldName));
                /*
                 *  Здесь идет установка поля иконок
                 */
                searchFieldFormat.getLookupFieldIcon().ifPresent(
                        iconFieldName -> selectFields.add(makeJoinChain.apply(iconFieldName)));
                // Here distinct is keyed on the display column, while the combobox branch keys it
                // on the field itself.
                SimpleQuery query = QueryUtils.select(Collections.unmodifiableList(selectFields))
                        .distinct(dspFieldName)
                        .from(entityField.getEntityTypeId());
                // Опционально, в случае если на сервис пришло не пустое значение вводимого текста
                Optional.ofNullable(payload.getWordPart())
                        .filter(wordPart -> !wordPart.isEmpty()).ifPresent(wordPart -> query.where(FieldFormat.buildWhereQueryByFields(entityField.getFieldName(),
                        dspFieldName,
                        entityField.getSystemDataType(),
                        SystemDataType.STRING, // Здесь проверяем тип поля отображения, а не собственный тип поля
                        wordPart)));
                Optional.ofNullable(payload.getPaging()).ifPresent(paging -> query.limitWithOffset(paging.getStartRow(), paging.getCount()));
                Optional.ofNullable(payload.getFilter()).ifPresent(filters -> query.andWhere(JsonFilterBuilder.getFilter(entityDescription, filters).toQueryPart()));
                // Turns null column values into an empty string so each segment keeps its
                // position; for example, a null icon gives a trailing empty segment instead of the
                // word null.
                Function<Object, String> convertToStringOrEmpty = object -> Objects.isNull(object) ? "" : CastUtils.getStringValue(object);
                // Joined columns come back under their SQL alias rather than the join chain, so
                // reading them from the record needs this mapping.
                Function<String, String> makeJoinChainFieldAlias = fieldName -> QueryBuilderHelper.getJoinedFieldSqlAlias(makeJoinChain.apply(fieldName));
                return query.getRecordList()
                        .stream()
                        .map(EntityDTO::getFieldList)
                        .map(fields -> {
                            // A capacity of three covers the key, the display text and the
                            // optional icon.
                            ArrayList<String> values = new ArrayList<>(3);
                            // The key value is read under the field name given in the path.
                            values.add(convertToStringOrEmpty.apply(fields.get(entityFieldName)));
                            values.add(convertToStringOrEmpty.apply(fields.get(makeJoinChainFieldAlias.apply(searchFieldFormat.getLookupFieldDisplay()))));
                            searchFieldFormat.getLookupFieldIcon().ifPresent(iconFieldName ->
                                    values.add(convertToStringOrEmpty.apply(fields.get(makeJoinChainFieldAlias.apply(iconFieldName)))));
                            // An entry is the key, the display text and the optional icon joined
                            // by the literal $>$>$, for example 42$>$>$Moscow or
                            // 42$>$>$Moscow$>$>$flag.png.
                            return String.join("$>$>$", values);
                        }).collect(Collectors.collectingAndThen(Collectors.toList(), list -> Response.ok(list).build()));
            }
        } catch (Exception e) {
            // This endpoint logs a localized message carrying the entity type and field name,
            // while the wrappers use EXCEPTION_BASE_MESSAGE.
            log.error(
                    LocalizationService.getInstance().getLocalizedSystemMessage(LOCALIZATION_DISTINCT_DATA_EXCEPTION_MESSAGE, entityType, entityFieldName),
                    e);
            return toErrorResponse(e);
        }
    }

    /**
     * This overload shares its Java name with the lookup_data endpoint, but JAX-RS routes by path,
     * so the two stay apart; it resolves the field format by id or name and delegates to
     * getLookupValues.
     */
    @POST
    @Path("/{fieldFormatIdentity}/lookup")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupValuesByName(@PathParam("fieldFormatIdentity") String fieldFormatIdentity, LookupListRequest lookupListRequest) {
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getLookupValues(fieldFormat, lookupListRequest);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getLookupValuesByName", fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Builds the current record context from the request and asks the field format for its lookup
     * map, filtered by word part and paging. Each key/value pair is flattened into one string by
     * Server2ClientConverter.getKeyValueString, and the output order follows the iteration order
     * of the returned map.
     */
    public Response getLookupValues(FieldFormat fieldFormat, LookupListRequest lookupListRequest) {
        try {
            EntityDTO entityDTO = new EntityDTO();
            // An entity type id lets the converter type the incoming fields with that entity's
            // description. Without it the fields are converted as they are, and with neither the
            // context stays an empty EntityDTO.
            if (lookupListRequest.getEntityTypeId() != null) {
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(lookupListRequest.getEntityTypeId());
                entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, lookupListRequest.getFields());
            } else if (lookupListRequest.getFields() != null) {
                entityDTO = Client2ServerConverter.toEntityDTO(lookupListRequest.getFields());
            }


            // The raw fields are passed next to the converted DTO, so the field format receives
            // both forms.
            Map values = fieldFormat.getLookupValues(entityDTO, lookupListRequest.getFields(), lookupListRequest.getWordPart(),
                    lookupListRequest.getPaging());

            List<String> resultList = new ArrayList<>();
            values.forEach((k, v) -> {
                resultList.add(Server2ClientConverter.getKeyValueString(k, v));
            });

            return Response.ok(resultList).build();
        } catch (Exception e) {
            log.error("Failed to get lookup data", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Grid variant of the lookup: resolves the field format by id or name and delegates to
     * getLookupGridValues.
     */
    @POST
    @Path("/{fieldFormatIdentity}/lookupgrid")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupGridValuesById(@PathParam("fieldFormatIdentity") String fieldFormatIdentity, LookupListRequest lookupListRequest) {
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getLookupGridValues(fieldFormat, lookupListRequest);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getLookupGridValuesById", fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }


    /**
     * Renders the lookup as rows of the field format's lookup view. The field format adds only a
     * resolved query fragment, and the request's select fields, filter and paging go unchanged to
     * ViewRestController, whose response is returned as is.
     */
    public Response getLookupGridValues(FieldFormat fieldFormat, LookupListRequest lookupListRequest) {

        try {
            // A lookup view is required because the grid is drawn through a display description;
            // this exception ends in the error response below.
            if (fieldFormat.getLookupViewName() == null) {
                throw new IllegalArgumentException("Can't process lookup subgrind for fieldFormat "
                        + fieldFormat.getFieldFormatId() + ": lookupDisplayId is null");
            }

            // Builds the context by the same rules as getLookupValues: entity type id first, then
            // bare fields, otherwise an empty DTO.
            EntityDTO entityDTO;
            if (lookupListRequest.getEntityTypeId() != null) {
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(lookupListRequest.getEntityTypeId());
                entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, lookupListRequest.getFields());
            } else if (lookupListRequest.getFields() != null) {
                entityDTO = Client2ServerConverter.toEntityDTO(lookupListRequest.getFields());
            } else {
                entityDTO = new EntityDTO();
            }

            // The fragment is resolved against the current record and the typed word part, and it
            // becomes the additional query part of the view request.
            String ffQuery = fieldFormat.getLookupEntityResolvedQuery(
                    entityDTO, lookupListRequest.getFields(), lookupListRequest.getWordPart());

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.getLookupViewName());
            // A new controller is created for each call, and getDisplayData is invoked directly
            // rather than over HTTP.
            ViewRestController viewRestController = new ViewRestController();
            DisplayDataRequest displayDataRequest = new DisplayDataRequest();
            displayDataRequest.setAddlQueryPart(ffQuery);
            displayDataRequest.setSelectFields(lookupListRequest.getSelectFields());
            displayDataRequest.setFilter(lookupListRequest.getFilter());
            displayDataRequest.setPaging(lookupListRequest.getPaging());

            return viewRestController.getDisplayData(displayDescription, displayDataRequest);
        } catch (Exception e) {
            log.error("Failed to get LookupGridValues", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Tree variant of the lookup: resolves the field format by id or name and delegates to
     * getLookupTreeValues.
     */
    @POST
    @Path("/{fieldFormatIdentity}/lookuptree")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupTreeValuesById(@PathParam("fieldFormatIdentity") String fieldFormatIdentity, LookupListRequest lookupListRequest) {
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getLookupTreeValues(fieldFormat, lookupListRequest);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getLookupTreeValuesById", fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Returns one level of the field format's lookup view as a tree, or a flat search result when
     * a word part is typed. The view must name a hierarchy field, whose column links a row to its
     * parent, and each row is returned as a plain field map.
     */
    public Response getLookupTreeValues(FieldFormat fieldFormat, LookupListRequest lookupListRequest) {

        try {
            if (fieldFormat.getLookupViewName() == null) {
                throw new IllegalArgumentException("Can't process lookup tree for fieldFormat "
                        + fieldFormat.getFieldFormatId() + ": lookupDisplayId is null");
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.getLookupViewName());
            if (displayDescription.getHierarchyField() == null) {
                throw new IllegalArgumentException("Can't process lookup tree for fieldFormat "
                        + fieldFormat.getFieldFormatId() + ": hierarchyField is null for display " + displayDescription.getViewName());
            }

            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            EntityField hEntityField = eDescription.getEntityFieldOrThrowException(displayDescription.getHierarchyField());
            // There are three cases: a typed word part gives a text search with no level
            // condition; no word part with a parentId gives that parent's children; and neither
            // gives the top level.
            String whereQueryPart = "1=1";
            String overallWhereQuery = "1=1"; // LEVEL=1 если не выбран и parentId если выбранный
            // Child counts are computed only when browsing, that is, when no word part is given; a
            // search result is flat.
            Boolean enrichChildrenCount = CommonUtils.isEmpty(lookupListRequest.getWordPart());
            if (!CommonUtils.isEmpty(lookupListRequest.getWordPart()))
                // кавычки экранируются, чтобы введённый текст не менял SQL-запрос
                whereQueryPart = "lower(" + fieldFormat.getLookupFieldDisplay() + ") like lower('%" + lookupListRequest.getWordPart().replace("'", "''") + "%')";
            else
                if (lookupListRequest.getParentId() != null) overallWhereQuery = hEntityField.getFieldName() + "=:parentid";
                else overallWhereQuery = "level=1";


            // TreeQueryBuilder assembles the full tree SQL from the entity, the field format, the
            // hierarchy column and both conditions.
            String treeSqlQuery = TreeQueryBuilder.resolveAutocompleteTreeQuery(eDescription, fieldFormat, hEntityField.getFieldName(), whereQueryPart, overallWhereQuery);
            SimpleQuery simpleQuery = QueryUtils.selectSql(treeSqlQuery);
            // The parent id is bound only in the branch that put the parent placeholder into the
            // query, which is browsing with a parent chosen.
            if (enrichChildrenCount && lookupListRequest.getParentId() != null)
                simpleQuery.bind("parentId", lookupListRequest.getParentId());
            // Without paging the query returns at most 5000 rows, starting from the first.
            if (lookupListRequest.getPaging() != null)
                simpleQuery.limitWithOffset(lookupListRequest.getPaging().getStartRow(), lookupListRequest.getPaging().getCount());
            else
                simpleQuery.limitWithOffset(0, 5000);
            List<EntityDTO> recordList = simpleQuery.getRecordList();

            List<Map<String, Object>> resultList = new ArrayList<>();
            // Counts the rows whose hierarchy column equals a given id, which are the direct
            // children of that row.
            String childrenCountSql = "select count(1) from " + hEntityField.getSqlTableName()
                    + " where " + hEntityField.getSqlFieldName() + "=:id";

            // When browsing, one count query runs per returned row, so 50 rows mean 50 extra
            // queries.
            for (EntityDTO entityDTO : recordList) {
                 Map<String, Object> fields = entityDTO.getFieldList();
                if (enrichChildrenCount)
                    fields.put(CommonUtils.toSystemCase("_$_HIERARCHYCHILDCOUNT"), QueryUtils.selectSql(childrenCountSql).bind("id", fields.get("id")).getCount());
                resultList.add(fields);

            }
            return Response.ok(resultList).build();
        } catch (Exception e) {
            log.error("Failed to get lookupTreeValuess", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Resolves the field format by id or name and returns the display entry for one row id passed
     * as a string.
     */
    @GET
    @Path("/{fieldFormatIdentity}/displayvalue/{rowId}")
    @Produces(MediaType.APPLICATION_JSON)
    // Получить отображаемое значение для строкового идентификатора
    public Response getDisplayValueByFFId(@PathParam("fieldFormatIdentity") String fieldFormatIdentity, @PathParam("rowId") String stringRowId) {
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getFieldDisplayValue(fieldFormat, stringRowId);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getDisplayValueByFFId", fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Wraps the single id in a one-element list for getLookupDisplayMap and turns each map entry
     * into a key/value string. It catches nothing, so exceptions reach the caller, which for the
     * endpoint above is its catch block.
     */
    public Response getFieldDisplayValue(FieldFormat fieldFormat, String stringRowId) {
        Map valuesMap = fieldFormat.getLookupDisplayMap(Arrays.asList(stringRowId));
        List<String> resultList = new ArrayList<>();
        valuesMap.forEach((k, v) -> resultList.add(Server2ClientConverter.getKeyValueString(k, v)));
        return Response.ok(resultList).build();
    }

    /**
     * Checks whether a posted field format record duplicates existing ones: the body is wrapped as
     * a FIELDFORMAT EntityDTO and passed to FieldFormatUtils.checkForDuplicates, and an empty JSON
     * array means no duplicates were found.
     */
    @POST
    @Path("/check_duplicates")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkForDuplicates(final Map<String, Object> fields) {
        final EntityDTO ffRecord = new EntityDTO("FIELDFORMAT", fields);
        final List<EntityDTO> existedRecords = FieldFormatUtils.checkForDuplicates(ffRecord);
        if (existedRecords.isEmpty()) {
            return Response.ok(Collections.emptyList()).build();
        } else {
            // Only these three entries of each match are returned, and the names are lower-cased
            // before they are compared with the record map keys.
            final List<String> responseFields = Arrays.asList(
                    FieldNameConstants.SHORT_NAME.toLowerCase(),
                    FieldNameConstants.DISPLAY_NAME.toLowerCase(),
                    "fieldFormatId".toLowerCase());
            // Each match becomes a map holding just the allowed entries; a record that lacks one
            // of them simply has no such key.
            final List<Map<String, Object>> responseBody = existedRecords
                    .stream()
                    .map(r -> r.getFieldList().entrySet().stream()
                            .filter(e -> responseFields.contains(e.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                    .collect(Collectors.toList());
            return Response.ok(responseBody).build();
        }
    }
}

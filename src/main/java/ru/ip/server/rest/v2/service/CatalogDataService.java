/*
 * Serves catalog screens by loading the rows of a catalog table through the inherited plain-list
 * path, then picking one row as the current item and attaching the single-record view of the
 * entity that row points to. Before calling the parent, getData checks that the table has the
 * required catalog columns. It also narrows the selected columns to the allowed ones and replaces
 * paging with one ascending page on orderby, all by changing the incoming request. The current row
 * is chosen by its orderby value and the details screen by a display id. Both go through the
 * CatalogSearchItemChain constants, which try request search fields, row values, metadata default
 * values and finally a plain default. The details response comes from ViewRestController, called
 * with the session URI path switched to the details view name for the duration of the call.
 */
package ru.ip.server.rest.v2.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.rest.v2.ViewRestController;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.CatalogResponse;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.ExceptionUtils;

public class CatalogDataService extends PlainListDataService {

    private static final Log log = Log.getLogger(CatalogDataService.class);

    private static final String ICON = "icon";
    private static final String TITLE = "title";
    /**
     * Column keys are lowercased because they are matched with containsKey, contains and Map.get
     * against field-list and row keys, so those keys must be lowercase too for a match.
     */
    private static final String TABLE_NAME = "tableName".toLowerCase();
    private static final String SHORT_NAME = "shortName".toLowerCase();
    private static final String DISPLAY_DETAILS = "displayDetails".toLowerCase();
    private static final String ORDER_BY = "orderBy".toLowerCase();

    /**
     * Columns that may be selected for a catalog; any other key in the entity's field list is
     * dropped from the select list with a warning.
     */
    private static final List<String> ALLOWED_FIELDS = Stream.of(ICON, TITLE, TABLE_NAME, SHORT_NAME, DISPLAY_DETAILS, ORDER_BY)
            .map(String::toLowerCase)
            .collect(Collectors.toList());

    /**
     * Columns that must exist, checked with containsAll; displaydetails is not among them, so a
     * catalog may lack it, and the VALUE step of the chain then finds nothing.
     */
    private static final List<String> ALLOWED_REQUIRED_FIELDS = Stream.of(ICON, TITLE, TABLE_NAME, SHORT_NAME, ORDER_BY)
            .map(String::toLowerCase)
            .collect(Collectors.toList());

    /**
     * Format arguments, in order: the required field list, the entity table name, the view name
     * and the view type.
     */
    private static final String REQUIRED_CATALOG_FIELDS_ERROR_MESSAGE = "Нет обязательных полей в таблице '%s' среди полей таблицы '%s' для viewName '%s' типа '%s'";

    /**
     * Formatted with the dropped field name and ViewType.CATALOG.
     */
    private static final String ALLOWED_FIELD_FILTER_WARN_MESSAGE = "Поле '%s' исключено из запроса т.к. не является полем для экрана '%s'";

    /**
     * Formatted with the display id or name that could not be resolved; used both for the log line
     * and for a WARNING message added to the context.
     */
    private static final String DISPLAY_DETAILS_BY_SEARCH_FIELD_VALUE = "Не удалось получить экран формы одой записи каталога по значению полю поиска '%s'. Вы ставлен пункт по-умолчанию";

    /**
     * 1. Получение непосредственно данных из целевого запроса - {@link PlainListDataService}
     * 2. Установка полей
     * 3. Установка сортировки по полю {@link CatalogDataService#ORDER_BY}
     * 4. Получение значений таблицы каталога
     * 5. Первый пункт каталога сперва ищется по полям 'p_tableName' и 'p_shortName', иначе берется первый из списка
     * 6. Обогащение результата данными формы одной записи выбранного пункта каталога.
     */
    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // The entity is resolved from the display's entity type id, so the checks below run
        // against the table behind the catalog list.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(displayDescription.getEntityTypeId());

        // Throws ValidationException before any query if a required column is missing.
        validateRequiredCatalogFields(entityDescription, displayDescription);

        // Both steps overwrite values on the caller's request object, so any select fields and
        // paging sent with the request are replaced.
        setAllowedCatalogFields(entityDescription, request);
        setOrderBy(request);

        // The cast relies on the parent returning a ListRecordResponse for this display.
        final ListRecordResponse response = (ListRecordResponse) super.getData(displayDescription, request);

        return enrichResponseWithDetailsData(request, response, displayDescription);
    }

    private ApiV2Response enrichResponseWithDetailsData(DisplayDataRequest request,
                                                        ListRecordResponse response,
                                                        DisplayDescription displayDescription) {
        // Taken when no current item was requested or no rows came back; an empty list, even with
        // a requested key, returns the plain list response with no details.
        if (Objects.isNull(request.getRecordOrderKey()) || response.getContents().isEmpty()) {
            if (response.getContents().isEmpty()) {
                log.warn("Нет значений в каталоге, форма одной записи не сформирована");
                return response;
            }
            // A starting item is chosen and written into the request, which the row match below
            // and the details lookup then read.
            Integer firstOrder = getFirstCatalogItem(request, response);
            request.setRecordOrderKey(firstOrder);
        }

        // Matches the row whose orderby equals the record order key by Object.equals, so the
        // stored value and the Integer key must be of the same type. When nothing matches, say key
        // 7 with rows 1 to 5, the plain list response is returned.
        final Optional<Map<String, Object>> catalogDetails = response.getContents().stream()
                .filter(map -> map.get(ORDER_BY).equals(request.getRecordOrderKey()))
                .findFirst();

        if (catalogDetails.isPresent()) {
            // The item's tablename names the entity whose details screen is used, and its
            // shortname is passed as the record id.
            final Response detailsResponseData = getDetailsResponseData(CastUtils.getStringValue(catalogDetails.get().get(TABLE_NAME)),
                    CastUtils.getStringValue(catalogDetails.get().get(SHORT_NAME)),
                    request, response);

            // Contents, filters and total are copied from the list response; the details response
            // and the chosen orderby value are added to them.
            final CatalogResponse catalogResponse = new CatalogResponse(displayDescription);

            catalogResponse.setContents(response.getContents());
            catalogResponse.setFilters(response.getFilters());
            catalogResponse.setTotal(response.getTotal());
            catalogResponse.setDetailsResponse(detailsResponseData);
            catalogResponse.setCurrentCatalogItem(CastUtils.getIntegerValue(catalogDetails.get().get(ORDER_BY)));
            return catalogResponse;
        }

        return response;
    }

    private Response getDetailsResponseData(String tableName, String shortName, DisplayDataRequest request, ListRecordResponse response) {
        // The details display id comes from the search chain, given the selected item's table and
        // shortname.
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(getCatalogItemDetailsDisplayId(request, response, tableName, shortName));

        // The current URI path is kept so it can be put back after the nested call, which runs
        // with the details view name as its path.
        String uriPath = SessionContextHolder.getContext().getUriPath();

        SessionContextHolder.getContext().setUriPath(displayDescription.getViewName());

        // shortName is the entity id for the details view; the same request object, already
        // carrying the catalog's select fields and paging, is passed on.
        Response entityById = new ViewRestController().getEntityById(displayDescription.getViewName(), shortName, request);

        SessionContextHolder.getContext().setUriPath(uriPath);

        return entityById;
    }

    /**
     * Переопределяем постраничный вывод запроса: все записи с сортировкой по {@link CatalogDataService#ORDER_BY}.
     */
    private void setOrderBy(DisplayDataRequest request) {
        // One page from row 0 of up to Constants.SELECT_RESULT_MAX_SIZE rows, sorted by orderby
        // ascending, so the row at index 0 has the lowest orderby, which DEFAULT relies on.
        Paging paging = new Paging();
        paging.setStartRow(0);
        paging.setCount(Constants.SELECT_RESULT_MAX_SIZE);
        PagingOrder pagingOrder = new PagingOrder();
        pagingOrder.setFieldName(ORDER_BY);
        pagingOrder.setDirection("asc");
        paging.setOrderBy(Collections.singletonList(pagingOrder));
        request.setPaging(paging);
    }

    /**
     * Переопределяем выбираемые поля запроса, оставляя только допустимые поля каталога.
     */
    private void setAllowedCatalogFields(EntityDescription entityDescription, DisplayDataRequest request) {
        // Keeps the field-list keys in their order and drops every key outside ALLOWED_FIELDS; for
        // keys icon, title, tablename, shortname, orderby and comment, only comment is logged and
        // left out.
        final List<String> catalogSelectedFields = entityDescription.getFieldList().keySet()
                .stream()
                .filter(field -> {
                    boolean allowed = ALLOWED_FIELDS.contains(field);
                    if (!allowed) {
                        log.warn(String.format(ALLOWED_FIELD_FILTER_WARN_MESSAGE, field, ViewType.CATALOG));
                    }
                    return allowed;
                })
                .collect(Collectors.toList());

        request.setSelectFields(catalogSelectedFields);
    }

    private void validateRequiredCatalogFields(EntityDescription entityDescription, DisplayDescription displayDescription) {
        // All five required lowercase names must be present; a table lacking only icon still
        // fails.
        if (!entityDescription.getFieldList().keySet().containsAll(ALLOWED_REQUIRED_FIELDS)) {
            throw new ValidationException(
                    String.format(REQUIRED_CATALOG_FIELDS_ERROR_MESSAGE,
                            ALLOWED_REQUIRED_FIELDS,
                            entityDescription.getTableName(),
                            displayDescription.getViewName(),
                            displayDescription.getViewType())
            );
        }
    }

    private Integer getFirstCatalogItem(DisplayDataRequest request, ListRecordResponse response) {
        // The item search always starts at REQUEST and falls back through RESPONSE to DEFAULT.
        return CatalogSearchItemChain.REQUEST.searchCatalogItem(request, response);
    }

    /**
     * Поиск экрана формы одной записи пункта каталога
     *
     * @return идентификатор экрана формы одной записи
     */
    private Integer getCatalogItemDetailsDisplayId(DisplayDataRequest request, ListRecordResponse response, String tableName, String shortName) {
        // The entity is looked up by the selected item's tablename, not the catalog's own table,
        // so the details screen belongs to the referenced entity.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(tableName);
        return CatalogSearchItemChain.REQUEST.searchCatalogItemDisplay(
                request,
                response,
                entityDescription,
                shortName);
    }

    /**
     * Search-field keys read by the chain; stored names are lowercase, so maps are probed for
     * p_tablename, p_shortname and p_details with case-sensitive containsKey, while fromString
     * compares ignoring case.
     */
    public enum CatalogSearchFieldsEnum {
        /**
         * Параметр поля поиска 'tableName'
         */
        TABLE_NAME_SEARCH("p_tableName", "Таблица каталога"),
        /**
         * Параметр поля поиска 'shortName'
         */
        SHORT_NAME_SEARCH("p_shortName", "Ключ записи пункта каталога"),

        DISPLAY_DETAILS_SEARCH("p_details", "Экран формы одной записи пункта каталога");

        /**
         * Имена полей поиска:
         * <ul>
         *     <li>'p_shortName'</li>
         *     <li>'p_tableName'</li>
         *     <li>'p_details'</li>
         * </ul>
         */
        private final String name;
        /**
         * Отображаемые значения:
         * <ul>
         *     <li>'Таблица каталога'</li>
         *     <li>'Ключ записи пункта каталога'</li>
         *     <li>'Экран формы одной записи пункта каталога'</li>
         * </ul>
         */
        private final String displayValue;

        CatalogSearchFieldsEnum(String name, String displayValue) {
            // Lowercased once here so every lookup by getName uses the lowercase form.
            this.name = name.toLowerCase();
            this.displayValue = displayValue;
        }

        public static Optional<CatalogSearchFieldsEnum> fromString(String name) {
            // Null gives empty; otherwise the constant whose name equals the argument ignoring
            // case, so 'P_TableName' yields TABLE_NAME_SEARCH.
            return Objects.isNull(name) ? Optional.empty() : Arrays.stream(CatalogSearchFieldsEnum.values())
                    .filter(t -> t.getName().equalsIgnoreCase(name))
                    .findAny();
        }

        public static List<String> getCatalogSearchFieldNames() {
            // Lists the stored lowercase names in declaration order.
            return Arrays.stream(CatalogSearchFieldsEnum.values())
                    .map(CatalogSearchFieldsEnum::getName)
                    .map(String::toLowerCase)
                    .collect(Collectors.toList());
        }

        public String getName() {
            return name;
        }

        public String getDisplayValue() {
            return displayValue;
        }
    }

    /**
     * Цепочка поиска записи каталога с возможностью использовать запрос с поиском.
     */
    private enum CatalogSearchItemChain {
        /**
         * Поиск по полям поиска запроса.
         */
        REQUEST {
            @Override
            public Integer searchCatalogItem(DisplayDataRequest request, ListRecordResponse response){
                // Tries p_tablename and p_shortname from the request search fields; orElse takes
                // an already evaluated argument, so RESPONSE and its DEFAULT fallback run on every
                // call even when this match succeeds.
                return safeSearchCatalogItem(request, response)
                        .orElse(RESPONSE.searchCatalogItem(request, response));
            }

            @Override
            public Integer searchCatalogItemDisplay(DisplayDataRequest request, ListRecordResponse response, EntityDescription entityDescription, String shortName){
                // Fallback order for the details display: request p_details, then the row's
                // displaydetails (VALUE), then the metadata default (RESPONSE), then the entity's
                // default DETAILS display (DEFAULT). As above, every later step is evaluated
                // before the result is chosen, so failed lookups there can still log warnings and
                // add context messages.
                return safeSearchCatalogItemDisplayDetails(request, entityDescription)
                        .orElse(VALUE.searchCatalogItemDisplay(request, response, entityDescription, shortName));
            }

            private Optional<Integer> safeSearchCatalogItem(DisplayDataRequest request, ListRecordResponse response) {
                final Map<String, Object> searchFields = getRequestSearchFieldsMap(request);
                return CatalogSearchItemChain.findCatalogItemBySearchFields(searchFields, response);
            }

            private Optional<Integer> safeSearchCatalogItemDisplayDetails(DisplayDataRequest request, EntityDescription entityDescription) {
                final Map<String, Object> searchFields = getRequestSearchFieldsMap(request);
                return CatalogSearchItemChain.findDisplayDetailsItemBySearchField(searchFields, entityDescription);
            }

            /**
             * Поля поиска из {@link DisplayDataRequest#getSearchFields()} для поиска в соответствии с {@link CatalogSearchFieldsEnum}
             */
            private Map<String, Object> getRequestSearchFieldsMap(DisplayDataRequest request) {
                // A null search-field map becomes an empty one so the find methods can call
                // containsKey on it directly.
                if (Objects.nonNull(request.getSearchFields())) {
                    return request.getSearchFields();
                }
                return Collections.emptyMap();
            }
        },
        /**
         * Поиск экрана формы одной записи по значению поля 'displayDetails' пункта каталога в ответе
         */
        VALUE {
            @Override
            Integer searchCatalogItem(DisplayDataRequest request, ListRecordResponse response) {
                // Restarts the item search at REQUEST; this constant has no item search of its
                // own.
                return REQUEST.searchCatalogItem(request, response);
            }

            @Override
            Integer searchCatalogItemDisplay(DisplayDataRequest request, ListRecordResponse response, EntityDescription entityDescription, String shortName) {
                // Considers rows whose tablename equals the entity's table name, whose shortname
                // equals the given one and whose displaydetails is non-null. That value is wrapped
                // as a p_details search field, so the same DETAILS-type and table check applies,
                // and the first row passing it gives the display id; otherwise RESPONSE is asked.
                return response.getContents().stream()
                        .filter(map -> map.get(TABLE_NAME).equals(entityDescription.getTableName()))
                        .filter(map -> map.get(SHORT_NAME).equals(shortName))
                        .filter(map -> map.containsKey(DISPLAY_DETAILS))
                        .filter(map -> Objects.nonNull(map.get(DISPLAY_DETAILS)))
                        .map(map -> findDisplayDetailsItemBySearchField(Collections.singletonMap(CatalogSearchFieldsEnum.DISPLAY_DETAILS_SEARCH.getName(), map.get(DISPLAY_DETAILS)), entityDescription))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .findFirst()
                        .orElse(RESPONSE.searchCatalogItemDisplay(request, response, entityDescription, shortName));
            }
        },
        /**
         * Поиск первого пункта в ответе находящийся в поле `metadata.searchFields.defaultValue`
         */
        RESPONSE {
            @Override
            public Integer searchCatalogItem(DisplayDataRequest request, ListRecordResponse response) {
                return safeSearchCatalogItem(response)
                        .orElse(DEFAULT.searchCatalogItem(request, response));
            }

            @Override
            public Integer searchCatalogItemDisplay(DisplayDataRequest request, ListRecordResponse response, EntityDescription entityDescription, String shortName) {
                return safeSearchCatalogItemDetailsDisplay(response, entityDescription)
                        .orElse(DEFAULT.searchCatalogItemDisplay(request, response, entityDescription, shortName));
            }

            private Optional<Integer> safeSearchCatalogItem(ListRecordResponse response) {
                final Map<String, Object> searchFields = getResponseSearchFieldsMap(response);
                return CatalogSearchItemChain.findCatalogItemBySearchFields(searchFields, response);
            }

            private Optional<Integer> safeSearchCatalogItemDetailsDisplay(ListRecordResponse response, EntityDescription entityDescription) {
                final Map<String, Object> searchFields = getResponseSearchFieldsMap(response);
                return CatalogSearchItemChain.findDisplayDetailsItemBySearchField(searchFields, entityDescription);
            }

            /**
             * Поиск по полю {@link ListRecordResponse#getMetadata()} в соответствии с {@link CatalogSearchFieldsEnum}
             */
            private Map<String, Object> getResponseSearchFieldsMap(ListRecordResponse response) {
                // Metadata search fields map each field name to a settings map; only entries with
                // a non-null defaultValue are kept, because Collectors.toMap throws on null
                // values. For example, p_tablename with defaultValue 'orders' becomes the pair
                // p_tablename to 'orders'.
                if (Objects.nonNull(response.getMetadata().getSearchFields())) {
                    return response.getMetadata().getSearchFields().entrySet().stream()
                            .filter(m -> Objects.nonNull(m.getValue().get("defaultValue")))
                            .collect(Collectors.toMap(Map.Entry::getKey, m -> m.getValue().get("defaultValue")));
                }
                return Collections.emptyMap();
            }
        },
        /**
         * Поиск первого элемента по умолчанию
         */
        DEFAULT {
            @Override
            public Integer searchCatalogItem(DisplayDataRequest request, ListRecordResponse response) {
                // Takes the orderby of the first row; the caller has already returned on an empty
                // list, and rows are sorted ascending, so this is the smallest orderby.
                return CastUtils.getIntegerValue(response.getContents().get(0).get(ORDER_BY));
            }

            @Override
            public Integer searchCatalogItemDisplay(DisplayDataRequest request, ListRecordResponse response, EntityDescription entityDescription, String shortName) {
                // Falls back to the display set as the default DETAILS view for the entity type
                // and returns its key value as the display id.
                return DisplayUtils.getDisplaySettings(entityDescription.getEntityTypeId(), ViewType.DETAILS, ViewUsageType.DEFAULT).getKeyValue();
            }
        };

        /**
         * Возвращаемое значение - значение поля {@link CatalogDataService#ORDER_BY} пункта каталога
         */
        abstract Integer searchCatalogItem(DisplayDataRequest request, ListRecordResponse response);

        /**
         * Returns the display id of a single-record screen for the given entity; each constant
         * either resolves one or hands over to the next.
         */
        abstract Integer searchCatalogItemDisplay(DisplayDataRequest request, ListRecordResponse response, EntityDescription entityDescription, String shortName);

        /**
         * Поиск первого пункта каталога по полям поиска.
         * Возвращаемое значение - значение поля {@link CatalogDataService#ORDER_BY} найденного пункта
         */
        private static Optional<Integer> findCatalogItemBySearchFields(Map<String, Object> searchFields, ListRecordResponse response) {
            // Both p_tablename and p_shortname must be present and non-null; with only one of them
            // the search returns empty.
            if (searchFields.containsKey(CatalogSearchFieldsEnum.TABLE_NAME_SEARCH.getName())
                    && searchFields.containsKey(CatalogSearchFieldsEnum.SHORT_NAME_SEARCH.getName())
                    && Objects.nonNull(searchFields.get(CatalogSearchFieldsEnum.TABLE_NAME_SEARCH.getName()))
                    && Objects.nonNull(searchFields.get(CatalogSearchFieldsEnum.SHORT_NAME_SEARCH.getName()))) {

                final Object tableNameDefaultValue = searchFields.get(CatalogSearchFieldsEnum.TABLE_NAME_SEARCH.getName());
                final Object shortNameDefaultValue = searchFields.get(CatalogSearchFieldsEnum.SHORT_NAME_SEARCH.getName());

                // Rows are compared by Object.equals on raw values; the first row whose tablename
                // and shortname both match gives its orderby as an Integer. For example,
                // p_tablename 'orders' and p_shortname 'ORD' pick the row holding those two
                // values, say orderby 3.
                return response.getContents().stream()
                        .filter(map -> map.get(TABLE_NAME).equals(tableNameDefaultValue) && map.get(SHORT_NAME).equals(shortNameDefaultValue))
                        .findFirst()
                        .map(map -> CastUtils.getIntegerValue(map.get(ORDER_BY)));
            }

            return Optional.empty();
        }

        private static Optional<Integer> findDisplayDetailsItemBySearchField(Map<String, Object> searchFields, EntityDescription entityDescription) {
            // Needs a non-null p_details value, which is passed to a lookup by id or name.
            if (searchFields.containsKey(CatalogSearchFieldsEnum.DISPLAY_DETAILS_SEARCH.getName())
                    && Objects.nonNull(searchFields.get(CatalogSearchFieldsEnum.DISPLAY_DETAILS_SEARCH.getName()))) {

                final Object detailsValue = searchFields.get(CatalogSearchFieldsEnum.DISPLAY_DETAILS_SEARCH.getName());
                try {
                    DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(detailsValue);
                    // The resolved display is accepted only if it is a DETAILS view over the same
                    // table as the entity, with names compared ignoring case; any other display
                    // gives empty, so the chain moves on.
                    if (ViewType.DETAILS.equals(displayDescription.getViewType())
                            && displayDescription.getTableName().equalsIgnoreCase(entityDescription.getTableName())) {
                        return Optional.of(displayDescription.getDisplayId());
                    }
                } catch (Exception e) {
                    // Any exception from the lookup is printed, logged and added as a WARNING
                    // context message, and the method then returns empty, so the chain continues
                    // instead of failing the catalog request.
                    ExceptionUtils.printStackTrace(e);

                    log.warn(String.format(DISPLAY_DETAILS_BY_SEARCH_FIELD_VALUE, detailsValue));
                    ContextUtils.addMessage(String.format(DISPLAY_DETAILS_BY_SEARCH_FIELD_VALUE, detailsValue), MessageType.WARNING);
                }
            }

            return Optional.empty();
        }
    }

}

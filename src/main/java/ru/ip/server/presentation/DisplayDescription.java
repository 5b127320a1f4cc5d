/*
 * Turns one stored display configuration record into an in-memory description of a view: its
 * fields, filters, form definitions, permissions and the settings for chart, Gantt, calendar and
 * map views. Each constructor gets a record (passed in, loaded by id, or looked up by entity type
 * and view type) and hands it to setContents. setContents copies scalar columns, derives defaults
 * and then, unless the view is a global search, loads the related aggregation, grouping, relation
 * and search-field rows and computes the display field lists. Getters named getUserSettings...
 * first ask DisplayUserSettings for the current context and fall back to the system values stored
 * here. Some getters run a stored script through JavaInterpreter on every call instead of
 * returning a cached value.
 */
package ru.ip.server.presentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms.ListFormDescription;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.rest.filters.ComplexFilter;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Built only through the three constructors below, all of which end in setContents, so every
 * instance has passed that method's non-empty check and has its related rows loaded at
 * construction time.
 */
public class DisplayDescription {

    /**
     * Shared by all instances; also exposed through the static getLog.
     */
    private static final Log log = Log.getLogger(DisplayDescription.class.getName());
    /**
     * id представления.
     */
    private Integer displayId;
    /**
     * Used after loading to look up the entity description: for the key field fallback, for the
     * physical-field fallback in setDisplayFields and for isReadOnly.
     */
    private Integer entityTypeId;
    /**
     * id рабочей области.
     */
    private Integer workspaceId;
    /**
     * связанная таблица.
     */
    private String tableName;
    /**
     * тип представления.
     */
    private ViewType viewType;
    /**
     * тип, для которого используется представление.
     */
    private ViewUsageType viewUsageType;
    /**
     * ид пользователя.
     */
    private Integer userId;

    private String displayName;
    private String displayNameTemplate;
    private String shortName;
    private String viewName;
    private String kmArticle;
    private Boolean isActive;
    private Boolean isReplicated;
    private Boolean isExpandedLegend;
    private Integer detailsDisplayId;
    private String detailsDisplayIdField;
    private String keyField;
    private String legend;
    private String filterQuery;
    /**
     * Parsed once from the addlFilterQuery column; stays null if the column is empty or its JSON
     * cannot be deserialized.
     */
    private QueryFilter addlFilterQuery;
    private String hierarchyField;
    /**
     * базовая форма определения.
     */
    @Deprecated
    private String baseFormDefinition;
    /**
     * Хранилище дополнительных локализаций.
     */
    private final Map<String, String> localizedBaseFormDefinitionMap = new HashMap<>();
    /**
     * Дополнительный вариант для баз форм.
     */
    private String baseFormDefinitionTmp;
    /**
     * Определение столбцов для закрепления.
     */
    private String pinnedColumnDefinition;
    /**
     * форма определения поиска.
     */
    @Deprecated
    private String searchFormDefinition;
    /**
     * Дополнительный вариант для поиска.
     */
    private String searchFormDefinitionTmp;
    /**
     * Флаг "Сворачивать по умолчанию".
     */
    private boolean defaultCollapsed = false;
    /**
     * группировка.
     */
    private List<String> groupByFields;
    /**
     * поля сортировки.
     */
    private List<String> orderByFields;
    /**
     * список аггрегированных полей.
     */
    private List<DisplayFieldAggregation> fieldAggregations;
    /**
     * список групп полей.
     */
    private Map<String, DisplayListGrouping> displayListGroupings;
    /**
     * строки.
     */
    private List<String> rows;
    /**
     * Колонки.
     */
    private List<String> columns;
    /**
     * типы событий.
     */
    private List<String> eventTypes;
    /**
     * интервал автообновления.
     */
    private Integer autoRefreshInterval;

    /**
     * Set from the accessType column, with ANY substituted when that column yields an empty value.
     */
    private DisplayAccessType accessType;

    /**
     * These initial true values are always overwritten in setContents, where a null column becomes
     * false.
     */
    private Boolean canCreate = true;
    private Boolean canCreateModal = true;
    private Boolean canRelate = true;
    private Boolean canUpdate = true;
    private Boolean canDelete = true;

    /**
     * Replaced in setContents by whatever SelectionType.fromString returns for the stored column.
     */
    private SelectionType selectionType = SelectionType.FILTER;
    private String groupByField;
    private String aggregateFunction;
    private String aggregateFunctionArgumentField;
    private Boolean isExportOn = false;
    private String excelDataHolderCode;
    private Boolean isSeparatePage = false;
    /**
     * When true, getDisplayUserSettings returns empty, so every getUserSettings... method falls
     * back to the system value.
     */
    private Boolean skipUserSettings = false;
    private Boolean forceRedraw = false;

    //Для графика
    private String xValueField;
    private String yValueField;
    private String seriesField;
    private String seriesColorField;
    private String groupNumberField;
    //Для диаграммы
    private String graphTypeField;
    private String yAxisField;
    private String eventIdField;

    private Integer newsFeedId;
    /**
     * When not empty, this script takes precedence over newsFeedId and is evaluated on each
     * getNewsFeedId call.
     */
    private String newsFeedIdCalculation;

    private Integer calendarId;
    /**
     * When not empty, this script takes precedence over calendarId and is evaluated on each
     * getCalendarId call.
     */
    private String calendarIdCalculation;
    private List<String> ganttEventTypeList;
    private Boolean ganttCanEdit;
    private Boolean ganttCanEditItemInterval;
    private Boolean ganttCanEditItemDates;
    private Boolean ganttCanCreateItem;
    private Boolean ganttCanEditLevel;
    private String startDateField;
    private String endDateField;
    private String dayTypeField;
    private String predecessorsField;
    private String predecessorLagsField;
    private String titleField;
    private String descriptionField;
    private String dateField;
    private String canEditLevelField;
    private String iconField;
    /**
     * Script evaluated by getCalendarStartDate; empty means the start date is the current moment.
     */
    private String calendarStartDateCalculation;
    /**
     * May stay null here; getDefaultTimeScale substitutes MONTH in that case.
     */
    private TimeUnits defaultTimeScale;

    //Для карты
    private String latitudeField;
    private String longitudeField;
    private String valueField;
    private String valueDescField;

    //Для настроек отображения центра
    private Double centerLatitude;
    private Double centerLongitude;
    private Double scale;

    /**
     * Форма доступна только для чтения.
     */
    private Boolean isReadOnlyForm = false;

    //Для разрешений
    private String canEditItemField;
    private String canEditDatesField;
    private String canEditRelationsField;

    /**
     * Filled by setDisplayFields as an unmodifiable list; keeps this empty initial list for global
     * search views, where setDisplayFields is not called.
     */
    private List<String> displayFields = new ArrayList<>();
    /**
     * Built by setDefaultDisplayFields; keeps this empty initial list for global search views.
     */
    private List<String> defaultDisplayFields = new ArrayList<>();
    /**
     * Keyed by SearchField.getFieldName; getSearchField normalizes the requested name with
     * toSystemCase before lookup.
     */
    private Map<String, SearchField> searchFieldMap = new HashMap<>();

    /**
     * Keyed by the relation's parent field; stays null for global search views because
     * setDisplaySettingsRelationMap is skipped.
     */
    private Map<String, DisplayRelation> displayRelationMap;
    /**
     * Maps a stored value to its hex color string for this view name and workspace.
     */
    private Map<String, String> displayColorRelationMap;

    private Integer detailsWizardId;

    private String createButtonLabel;
    private String createModalButtonLabel;

    private boolean disableCalendarTimeScale;
    /**
     * Names of the bind parameters found in filterQuery, replaced by an unmodifiable set in
     * setContents.
     */
    private Set<String> filterQueryBindingParameters = new HashSet<>();

    private SectionsType sectionsType;

    /**
     * Uses an already loaded settings record; an empty record makes setContents throw
     * IllegalArgumentException.
     */
    public DisplayDescription(EntityDTO displaySettingsDTO) {
        setContents(displaySettingsDTO);
    }

    /**
     * Loads the settings record by primary key from the Display entity before filling the fields.
     */
    public DisplayDescription(Integer displaySettingsId) {
        EntityDTO displaySettingsDTO = QueryUtils.select().from("Display").whereId(displaySettingsId).getRecord();
        setContents(displaySettingsDTO);
    }

    /**
     * Looks up the DEFAULT usage display first and, if none is found, logs a warning and retries
     * with USER usage; if both are empty a ServerException is thrown.
     */
    public DisplayDescription(Integer entityTypeId, ViewType viewType) {
        EntityDTO ds = DisplayUtils.getDisplaySettings(entityTypeId, viewType, ViewUsageType.DEFAULT);
        if (CommonUtils.isEmpty(ds)) {
            log.warn("Display for entityTypeId=" + entityTypeId
                    + " and viewType=" + viewType + " and viewUsageType=" + ViewUsageType.DEFAULT
                    + " not found! Trying to use viewUsageType=USER");
            ds = DisplayUtils.getDisplaySettings(entityTypeId, viewType, ViewUsageType.USER);
        }
        if (CommonUtils.isEmpty(ds))
            throw new ServerException("Display for entityTypeId=" + entityTypeId
                    + " and viewType=" + viewType + " not found");

        // Если получили результат, тогда пробуем инициализировать из него
        setContents(ds);
    }

    /**
     * Copies every column of the settings record into fields and then loads dependent rows; the
     * order of steps matters because later steps read fields set earlier.
     */
    @SuppressWarnings("unchecked")
    private void setContents(EntityDTO displayDTO) {
        if (CommonUtils.isEmpty(displayDTO))
            throw new IllegalArgumentException("DisplaySettings is NULL");

        // The record's key value becomes displayId, which every dependent query below binds as its
        // display id.
        displayId = displayDTO.getKeyValue();
        entityTypeId = displayDTO.getAsInteger("entityTypeId");
        workspaceId = displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        tableName = displayDTO.getAsString("tableName");
        userId = displayDTO.getAsInteger("userId");
        displayName = displayDTO.getAsString("displayName");
        displayNameTemplate = displayDTO.getAsString("displayNameTemplate");
        shortName = displayDTO.getAsString("shortName");        
        viewName = displayDTO.getAsString("viewName");
        kmArticle = displayDTO.getAsString("km_article");
        viewType = ViewType.fromString(displayDTO.getAsString("displayType"));
        // An empty usageType column is read as DEFAULT before the enum conversion.
        viewUsageType = ViewUsageType.fromString(
                CommonUtils.emptySub(displayDTO.getAsString("usageType"), ViewUsageType.DEFAULT.getName()));
        isActive = displayDTO.isActive();
        isReplicated = displayDTO.getAsBooleanNullSub("is_replicated", false);
        isExpandedLegend = displayDTO.getAsBooleanNullSub("is_expanded_legend", false);
        legend = displayDTO.getAsString("legend");

        skipUserSettings = displayDTO.getAsBooleanNullSub("skipUserSettings", false);
        forceRedraw = displayDTO.getAsBooleanNullSub("forceRedraw", false);

        detailsDisplayId = displayDTO.getAsInteger("detailsDisplayId");
        detailsDisplayIdField = displayDTO.getAsString("detailsDisplayIdField");
        keyField = displayDTO.getAsString("keyField");

        // Without an explicit key field the entity's own key field name is used; nothing is looked
        // up when entityTypeId is also null.
        if (keyField == null && entityTypeId != null) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            keyField = eDescription.getKeyFieldName();
        }

        // An empty filter column becomes the predicate 1=1, which places no restriction on rows.
        filterQuery = CommonUtils.emptySub(displayDTO.getAsString("filterQuery"), "1=1");
        if (filterQuery != null) {
            // Bind parameters are extracted once here so callers can read them from
            // getFilterQueryBindingParameters without parsing the SQL again.
            filterQueryBindingParameters = Collections.unmodifiableSet(SQLUtils.findBindingParameters(filterQuery));
        }

        // A filter that fails to deserialize is logged with its display id and leaves
        // addlFilterQuery null; construction still completes.
        if (!displayDTO.isFieldEmpty("addlFilterQuery")) {
            try {
              this.addlFilterQuery = new ComplexFilter(displayDTO.getAsString("addlFilterQuery"));
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
                log.error("Display " + displayId +
                        " - Ошибка при десериализации фильтра: "
                        + ExceptionUtils.getCauseMessage(e));
            }
        }

        hierarchyField = displayDTO.getAsString("hierarchyField");
        baseFormDefinition = displayDTO.getAsString("baseFormDefinition");
        baseFormDefinitionTmp = displayDTO.getAsString("baseFormDefinitionTmp");
        pinnedColumnDefinition = displayDTO.getAsString("pinned_column_definition");
        searchFormDefinition = displayDTO.getAsString("searchFormDefinition");
        searchFormDefinitionTmp = displayDTO.getAsString("searchFormDefinitionTmp");

        groupByFields = displayDTO.getStringArray("groupByFields");
        orderByFields = displayDTO.getStringArray("orderByFields");
        defaultCollapsed = displayDTO.getAsBooleanNullSub("defaultCollapsed", false);

        rows = displayDTO.getStringArray("rows");
        columns = displayDTO.getStringArray("columns");
        eventTypes = displayDTO.getStringArray("eventTypes");

        groupByField = displayDTO.getAsString("groupByField");
        aggregateFunction = displayDTO.getAsString("aggregateFunction");
        aggregateFunctionArgumentField = displayDTO.getAsString("aggregateFunctionArgumentField");
        // A missing refresh interval is stored as 0 rather than null.
        autoRefreshInterval = CommonUtils.nullSub(displayDTO.getAsInteger("autoRefreshInterval"), 0);

        xValueField         = displayDTO.getAsString("xValueField");
        yValueField         = displayDTO.getAsString("yValueField");
        seriesField         = displayDTO.getAsString("seriesField");
        seriesColorField    = displayDTO.getAsString("seriesColorField");
        groupNumberField    = displayDTO.getAsString("groupNumberField");
        graphTypeField      = displayDTO.getAsString("graphtypefield");
        yAxisField          = displayDTO.getAsString("yaxisfield");

        // Must run after viewName and workspaceId are assigned above, because the color query
        // binds both.
        displayColorRelationMap = collectColorRelationMap();

        isExportOn =  displayDTO.getAsBooleanNullSub("isExportOn", false);
        excelDataHolderCode = displayDTO.getAsString("excel_dataHolder_code");
        isSeparatePage = displayDTO.getAsBooleanNullSub("is_separate_page", false);
        eventIdField = displayDTO.getAsString("eventIdField");
        newsFeedId = displayDTO.getAsInteger("newsFeedId");
        newsFeedIdCalculation = displayDTO.getAsString("newsFeedIdCalculation");

        selectionType = SelectionType.fromString(displayDTO.getAsString("selectionType"));
        // An empty result from fromString falls back to ANY.
        accessType = CommonUtils.emptySub(
                DisplayAccessType.fromString(displayDTO.getAsString("accessType")),
                DisplayAccessType.ANY);

        // Each missing permission column is read as false, so an unconfigured display grants none
        // of these actions.
        canCreate = displayDTO.getAsBooleanNullSub("canCreate", false);
        canCreateModal = displayDTO.getAsBooleanNullSub("canCreateModal", false);
        canRelate = displayDTO.getAsBooleanNullSub("canRelate", false);
        canUpdate = displayDTO.getAsBooleanNullSub("canUpdate", false);
        canDelete = displayDTO.getAsBooleanNullSub("canDelete", false);

        detailsWizardId = displayDTO.getAsInteger("detailsWizardId");

        calendarId = displayDTO.getAsInteger("calendarId");
        calendarIdCalculation = displayDTO.getAsString("calendarIdCalculation");
        disableCalendarTimeScale = displayDTO.getAsBooleanNullSub("disableCalendarTimeScale", false);

        ganttEventTypeList = displayDTO.getStringArray("ganttEventType");
        ganttCanCreateItem = displayDTO.getAsBooleanNullSub("ganttCanCreateItem", false);
        ganttCanEdit = displayDTO.getAsBooleanNullSub("ganttCanEdit", false);
        ganttCanEditItemDates = displayDTO.getAsBooleanNullSub("ganttCanEditItemDates", false);
        ganttCanEditItemInterval = displayDTO.getAsBooleanNullSub("ganttCanEditItemInterval", false);
        ganttCanEditLevel = displayDTO.getAsBooleanNullSub("ganttCanEditLevel", false);
        startDateField = displayDTO.getAsString("startDateField");
        endDateField = displayDTO.getAsString("endDateField");
        dayTypeField = displayDTO.getAsString("dayTypeField");
        predecessorsField = displayDTO.getAsString("predecessorsField");
        predecessorLagsField = displayDTO.getAsString("predecessorLagsField");
        canEditItemField = displayDTO.getAsString("canEditItemField");
        canEditDatesField = displayDTO.getAsString("canEditDatesField");
        canEditRelationsField = displayDTO.getAsString("canEditRelationsField");
        titleField = displayDTO.getAsString("titleField");
        descriptionField = displayDTO.getAsString("descriptionField");
        dateField = displayDTO.getAsString("dateField");
        canEditLevelField = displayDTO.getAsString("canEditLevelField");
        iconField = displayDTO.getAsString("iconField");
        calendarStartDateCalculation = displayDTO.getAsString("calendarStartDateCalculation");
        defaultTimeScale = TimeUnits.fromString(displayDTO.getAsString("defaultTimeScale"));

        this.latitudeField = displayDTO.getAsString("latitudeField");
        this.longitudeField = displayDTO.getAsString("longitudeField");
        this.valueField = displayDTO.getAsString("valueField");
        this.valueDescField = displayDTO.getAsString("valueDescField");

        this.centerLatitude = displayDTO.getAsDouble("centerLatitude");
        this.centerLongitude = displayDTO.getAsDouble("centerLongitude");
        this.scale = displayDTO.getAsDouble("scale");

        isReadOnlyForm = displayDTO.getAsBooleanNullSub("isReadOnly", false);

        createButtonLabel = displayDTO.getAsString("createButtonLabel");
        createModalButtonLabel = displayDTO.getAsString("createModalButtonLabel");

        // fromString returns an Optional; an unrecognized or missing value is stored as null and
        // re-wrapped by getSectionsType.
        sectionsType = SectionsType.fromString(displayDTO.getAsString("sectionsType")).orElse(null);

        // Global search views skip all dependent loading, leaving fieldAggregations,
        // displayListGroupings and displayRelationMap null. The remaining order is required:
        // setDefaultDisplayFields reads groupByFields, displayRelationMap and fieldAggregations,
        // which the earlier calls fill.
        if (viewType != ViewType.GLOBAL_SEARCH) {
            setListAggregationMap();
            setListGroupingMap();
            setDisplaySettingsRelationMap();
            setSearchFieldMap();
            setDisplayFields();
            setDefaultDisplayFields();
        }
    }

    /**
     * Returns an empty map when the color relation entity is not registered in the system
     * workspace; otherwise selects active rows whose display equals viewName in this workspace and
     * maps value to hexColor.
     */
    private Map<String, String> collectColorRelationMap() {
        return EntityDescriptionCache.getInstance().findEntityDescription(Constants.SYSTEM_WORKSPACE_ID, "sys_display_color_relation").map(entityDescription ->
                QueryUtils.select().from(entityDescription)
                        .where(FieldNameConstants.IS_ACTIVE + " = 1")
                        .andWhere("display = :vn")
                        .andWhere(FieldNameConstants.WORKSPACE_ID + " = :ws")
                        .bind("vn", viewName)
                        .bind("ws", workspaceId)
                        .getMapStrStr("value", "hexColor")
        ).orElse(Collections.emptyMap());
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNameTemplate() {
        return displayNameTemplate;
    }

    public String getShortName() {
        return shortName;
    }

    public String getKmArticle() {
        return kmArticle;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public ViewUsageType getViewUsageType() {
        return viewUsageType;
    }

    public Boolean isActive() {
        return isActive;
    }

    public Boolean getReplicated() {
        return isReplicated;
    }

    public Boolean getExpandedLegend() {
        return isExpandedLegend;
    }

    /**
     * Returns the same stored field as the deprecated getBaseFormDefinition.
     */
    public String getMainFormDefinition() {
        return baseFormDefinition;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public String getSearchFormDefinitionTmp() {
        return searchFormDefinitionTmp;
    }

    /**
     * Returns the key set of searchFieldMap, so it reflects later changes made by
     * setSearchFieldMap only until that method replaces the map.
     */
    public Collection<String> getSearchFields() {
        return searchFieldMap.keySet();
    }

    public Map<String, SearchField> getSearchFieldMap() {
        return searchFieldMap;
    }

    /**
     * Получение системной базовой формы.
     * Важно! Не учитывает настройки пользователя.
     * @return System baseFormDefinition
     */
    @Deprecated
    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    /**
     * Получение системной базовой формы (tmp версии).
     * Важно! Не учитывает настройки пользователя.
     * @return System baseFormDefinitionTmp
     */
    public String getBaseFormDefinitionTmp() {
        return baseFormDefinitionTmp;
    }

    /**
     * Получение системной конфигурации для закрепления столбцов.
     * Важно! Не учитывает настройки пользователя.
     * @return System pinnedColumnDefinition
     */
    public String getPinnedColumnDefinition() {
        return pinnedColumnDefinition;
    }

    /**
     * Получение системной конфигурации с локализацией.
     * Важно! Не учитывает настройки пользователя.
     * @return System local localizedBaseFormDefinition
     */
    public String getSystemLocalizedBaseFormDefinition() {
        // Uses the localization of the current context.
        return getSystemLocalizedBaseFormDefinition(ContextUtils.getLocalization());
    }

    /**
     * Получение конфигурации с локализацией.
     * Важно! Не учитывает настройки пользователя.
     * @param localization язык локализации
     * @return System localizedBaseFormDefinition
     */
    public String getSystemLocalizedBaseFormDefinition(String localization) {
        // Computed once per localization and cached in this instance; because computeIfAbsent
        // records no mapping for a null result, a null definition is recomputed on the next call.
        return localizedBaseFormDefinitionMap.computeIfAbsent(
                localization,
                k -> DisplayUtils.localizedBaseFormDefinition(
                        k, getShortName(), getViewType(), getBaseFormDefinitionTmp()));
    }

    /**
     * Получение пользовательской конфигурации с локализацией.
     * @param localization язык локализации
     * @return локализация пользователя, или системная, если настройки пользователя отсутствуют или их локализация
     */
    public String getUserSettingsLocalizedBaseFormDefinition(String localization) {
        // The user's version is used only when user settings exist, are not empty and contain a
        // definition for this localization; any other case falls back to the cached system
        // version.
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get()) && dus.get().getLocalizedBaseFormDefinition(localization).isPresent()) {
            return dus.get().getLocalizedBaseFormDefinition(localization).get();
        }
        return getSystemLocalizedBaseFormDefinition(localization);
    }

    /**
     * Получение пользовательских настроек с локализацией для текущего пользователя, или системная, если настройки пользователя отсутствуют.
     * @return локализация пользователя, или системная, если настройки пользователя отсутствуют или их локализация
     */
    public String getUserSettingsLocalizedBaseFormDefinition() {
        return getUserSettingsLocalizedBaseFormDefinition(ContextUtils.getLocalization());
    }

    /**
     * Возвращает группировку полей для текущего пользователя или, если настройки пользователя отсутствуют,
     * системную группировку полей.
     *
     * @return the userSettings groupByFields or system groupByFields
     */
    public List<String> getUserSettingsGroupByFields() {
        // Non-empty user settings win outright: their list is returned even if it is itself empty,
        // with no per-field fallback to the system grouping.
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
            return dus.get().getGroupByFields();
        }
        return getSystemGroupByFields();
    }

    public List<String> getSystemGroupByFields() {
        return groupByFields;
    }

    /**
     * Возвращает сортировку полей для текущего пользователя или, если настройки пользователя отсутствуют,
     * системную сортировку полей.
     *
     * @return the userSettings orderByFields or system orderByFields
     */
    public List<String> getUserSettingsOrderByFields() {
        // Same rule as the grouping getter: non-empty user settings are returned as is, otherwise
        // the system ordering is used.
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
            return dus.get().getOrderByFields();
        }
        return getSystemOrderByFields();
    }

    public List<String> getSystemOrderByFields() {
        return orderByFields;
    }

    public List<String> getRows() {
        return rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<String> getEventTypes() {
        return eventTypes;
    }

    public String getGroupByField() {
        return groupByField;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public String getAggregateFunctionArgumentField() {
        return aggregateFunctionArgumentField;
    }

    public Boolean getIsExportOn() {
        return isExportOn;
    }

    /**
     * Returns empty when no data holder code is configured; otherwise builds an assignment
     * statement for the export script, so code rows becomes the DATA variable name followed by " =
     * rows".
     */
    public Optional<String> getExcelDataHolderCode() {
        if (CommonUtils.isEmpty(excelDataHolderCode)) {
            return Optional.empty();
        }

        return Optional.of(CodeExecutorConstants.EXCEL_EXPORT_VAR.DATA.getVarName() + " = " + excelDataHolderCode);

    }

    public String getXValueField() {
        return xValueField;
    }

    public String getYValueField() {
        return yValueField;
    }

    public String getSeriesField() {
        return seriesField;
    }

    public String getSeriesColorField() {
        return seriesColorField;
    }

    public String getGroupNumberField() {
        return groupNumberField;
    }

    public String getEventIdField() {
        return eventIdField;
    }

    public List<String> getGanttEventTypeList() {
        return ganttEventTypeList;
    }

    public Boolean getGanttCanEdit() {
        return ganttCanEdit;
    }

    public Boolean getGanttCanEditItemInterval() {
        return ganttCanEditItemInterval;
    }

    public Boolean getGanttCanEditItemDates() {
        return ganttCanEditItemDates;
    }

    public Boolean getGanttCanCreateItem() {
        return ganttCanCreateItem;
    }

    public Boolean getGanttCanEditLevel() {
        return ganttCanEditLevel;
    }

    public String getLegend() {
        return legend;
    }

    public String getLatitudeField() {
        return latitudeField;
    }

    public String getLongitudeField() {
        return longitudeField;
    }

    public String getValueField() {
        return valueField;
    }

    public String getValueDescField() {
        return valueDescField;
    }

    public Double getCenterLatitude() {
        return centerLatitude;
    }

    public Double getCenterLongitude() {
        return centerLongitude;
    }

    public Double getScale() {
        return scale;
    }

    public DisplayAccessType getAccessType() {
        return accessType;
    }

    public Boolean getCanCreate() {
        return canCreate;
    }

    public Boolean getCanUpdate() {
        return canUpdate;
    }

    public Boolean getCanDelete() {
        return canDelete;
    }

    public Boolean getCanCreateModal() {
        return canCreateModal;
    }

    public Boolean getCanRelate() {
        return canRelate;
    }

    public Boolean getIsSeparatePage() {
        return isSeparatePage;
    }

    public String getCanEditItemField() {
        return canEditItemField;
    }

    public String getCanEditDatesField() {
        return canEditDatesField;
    }

    public String getCanEditRelationsField() {
        return canEditRelationsField;
    }

    public Integer getDetailsWizardId() {
        return detailsWizardId;
    }

    public Map<String, String> getDisplayColorRelationMap() {
        return displayColorRelationMap;
    }

    /**
     * A configured calculation is evaluated on every call with an empty ServerDTO and its result
     * converted to Integer; the stored newsFeedId is returned only when the calculation is empty.
     */
    public Integer getNewsFeedId() {
        if (!CommonUtils.isEmpty(newsFeedIdCalculation)) {
            Object rawCalendarId = JavaInterpreter.evalBase(newsFeedIdCalculation, new ServerDTO(), "newsFeedId");
            return CastUtils.getIntegerValue(rawCalendarId);
        }

        return newsFeedId;
    }

    public Integer getUserId() {
        return userId;
    }

    /**
     * Loads active relation rows whose parent is this display; two rows with the same parent field
     * leave only the last one read in the map.
     */
    private void setDisplaySettingsRelationMap() {
        // Загрузка связанных таблиц
        displayRelationMap = new HashMap<>();
        List<EntityDTO> relatedDisplaySettingsRecords = QueryUtils.select().from("DisplayRelation")
                .where("isActive=1 and parentDisplaySettingsId=:_display_id")
                .bind("_display_id", displayId)
                .getRecordList();
        for (EntityDTO relatedDisplaySettingsRecord : relatedDisplaySettingsRecords) {
            DisplayRelation dsr = new DisplayRelation(relatedDisplaySettingsRecord);
            displayRelationMap.put(dsr.getParentField(), dsr);
        }
    }

    /**
     * Leaves an empty list, not null, for view types that are neither list types nor pivot tables,
     * so setDefaultDisplayFields can still stream over it.
     */
    private void setListAggregationMap() {
        fieldAggregations = new ArrayList<>();

        // если список полей агрегации для этого представления вообще не нужен, то пропускаем создание списка
        if(!ViewType.isListType(viewType) && !ViewType.PIVOT_TABLE.equals(viewType)) return;

        // поехали загружать
        List<EntityDTO> fieldAggregationList = QueryUtils.select()
                .from("DisplayListAggregation")
                .where("isActive=1 and displaySettingsId=:_display_id")
                .bind("_display_id", displayId)
                .getRecordList();
        // Each active aggregation row becomes one entry; missing showoverallresult and
        // is_from_mark flags are read as false.
        for(EntityDTO fieldAggregationDTO : fieldAggregationList) {
            fieldAggregations.add(new DisplayFieldAggregation(
                    fieldAggregationDTO.getAsString("aggregateFunction"),
                    fieldAggregationDTO.getAsString("fieldName"),
                    fieldAggregationDTO.getAsBooleanNullSub("showoverallresult", false),
                    fieldAggregationDTO.getAsString("mark"),
                    fieldAggregationDTO.getAsBooleanNullSub("is_from_mark", false)
            ));
        }
    }
    /**
     * Only list views load groupings; a failing query is logged and leaves the map empty or partly
     * filled instead of aborting construction.
     */
    private void setListGroupingMap(){
        displayListGroupings = new HashMap<>();

        if(!ViewType.isListType(viewType)) return;

        try {
            List<EntityDTO> groupingList = QueryUtils.select()
                    .from("sys_displaylistgrouping")
                    .where("isActive=1 and displayId=:_d_id")
                    .bind("_d_id", displayId)
                    .getRecordList();

            groupingList.forEach(groupingDTO -> {
                DisplayListGrouping displayListGrouping = new DisplayListGrouping(groupingDTO);
                // Keyed by the grouping's field name; getListGrouping normalizes its argument with
                // toSystemCase before lookup.
                displayListGroupings.put(displayListGrouping.getFieldName(), displayListGrouping);
            });
        } catch (Exception e) {
            log.error("Failed initialize displayListGroupings: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Public, so it can be called again to reload search fields; it replaces the map, and a
     * duplicate field name keeps the last row read.
     */
    public void setSearchFieldMap() {
        //Инициализация полей поиска
        searchFieldMap = new HashMap<>();
        List<EntityDTO> searchFieldDTOList = QueryUtils.select()
                .from("DisplaySearchField")
                .where("isActive=1 and displaySettingsId=:_display_id")
                .bind("_display_id", displayId)
                .getRecordList();

        for(EntityDTO searchFieldDTO : searchFieldDTOList) {
            SearchField sField = new SearchField(searchFieldDTO);
            searchFieldMap.put(sField.getFieldName(), sField);
        }
    }

    public Map<String, DisplayRelation> getDisplaySettingsRelationMap() {
        return displayRelationMap;
    }

    public String getIconField() {
        return iconField;
    }

    public static Log getLog() {
        return log;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getHierarchyField() {
        return hierarchyField;
    }

    /**
     * Read-only status comes from the entity description of entityTypeId, not from this display's
     * isReadOnly column, which getIsReadOnlyForm returns instead.
     */
    public Boolean isReadOnly() {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        return eDescription.isReadOnly();
    }

    public Boolean getIsReadOnlyForm() {
        return isReadOnlyForm;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     * Получение системного поля поиска по имени.
     * Важно! Не учитывает настройки пользователя.
     * @param searchFieldName Field name.
     * @return Context system SearchField.
     */
    public SearchField getSearchField(String searchFieldName) {
        // The name is converted with toSystemCase so that callers may pass it in any case the map
        // keys were not stored in.
        return searchFieldMap.get(CommonUtils.toSystemCase(searchFieldName));
    }

    public Integer getDetailsDisplayId() {
        return detailsDisplayId;
    }

    public String getDetailsDisplayIdField() {
        return detailsDisplayIdField;
    }

    public String getKeyField() {
        return keyField;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public String getTitleField() {
        return titleField;
    }

    public String getDescriptionField() {
        return descriptionField;
    }

    public String getDateField() {
        return dateField;
    }

    public List<DisplayFieldAggregation> getFieldAggregations() {
        return fieldAggregations;
    }

    public DisplayListGrouping getListGrouping(String fieldName) {
        return displayListGroupings.get(CommonUtils.toSystemCase(fieldName));
    }

    @Override
    public String toString() {
        return "DisplayDescription [displayId=" + displayId + ", viewType=" + viewType + ", entityTypeId="
                + entityTypeId + "]";
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    /**
     * The set was made unmodifiable in setContents when a filter query was present.
     */
    public Set<String> getFilterQueryBindingParameters() {
        return filterQueryBindingParameters;
    }

    public String getTableName() {
        return tableName;
    }

    public String getGraphTypeField() {
        return graphTypeField;
    }

    public String getYAxisField() {
        return yAxisField;
    }

    public String getCalendarIdCalculation() {
        return calendarIdCalculation;
    }

    public String getStartDateField() {
        return startDateField;
    }

    public String getEndDateField() {
        return endDateField;
    }

    public String getDayTypeField() {
        return dayTypeField;
    }

    public String getPredecessorsField() {
        return predecessorsField;
    }

    public String getPredecessorLagsField() {
        return predecessorLagsField;
    }

    public String getCanEditLevelField() {
        return canEditLevelField;
    }

    /**
     * The calculation, when configured, overrides calendarId and is evaluated on each call with an
     * empty ServerDTO; its result is converted with CastUtils.getIntegerValue.
     */
    public Integer getCalendarId() {
        if (!CommonUtils.isEmpty(calendarIdCalculation)) {
            Object rawCalendarId = JavaInterpreter.evalBase(calendarIdCalculation, new ServerDTO(), "calendarId");
            return CastUtils.getIntegerValue(rawCalendarId);
        }

        return calendarId;
    }

    /**
     * Получение пользовательского дополнительного фильтра. Если не установлен пользователем, системный фильтр.
     *
     * @return Фильтр пользователя. Если не установлен пользователем, системный фильтр.
     */
    public QueryFilter getUserSettingsAddlFilterQuery() {
        // Non-empty user settings supply the filter even if their filter is null; otherwise the
        // system filter applies.
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
            return dus.get().getQueryFilter();
        }
        return getSystemAddlFilterQuery();
    }

    /**
     * Получение системного дополнительного фильтра.
     *
     * @return Системный фильтр
     */
    public QueryFilter getSystemAddlFilterQuery() {
        // A context flag can suppress the system filter for the current call, in which case null
        // is returned even if a filter was configured.
        if (!ContextUtils.getSkipDisplayAddlFilter()) {
            return this.addlFilterQuery;
        }
        return null;
    }

    /**
     * Поля для отображения списка.
     *
     * @return Поля отображения
     */
    public List<String> getUserSettingsDisplayFields() {
        // Non-empty user settings supply the column list; otherwise the list computed by
        // setDisplayFields is returned.
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
            return dus.get().getDisplayFields();
        }
        return displayFields;
    }

    /**
     * For list views the visible columns of baseFormDefinitionTmp take priority over the columns
     * of baseFormDefinition; if neither yields columns, or the view is not a list, all physical
     * field names of the entity are used.
     */
    @SuppressWarnings("unchecked")
    private void setDisplayFields() {
        if (ViewType.isListType(viewType)) {
            if (!CommonUtils.isEmpty(baseFormDefinitionTmp)) {
                ListForm lf = new ListForm(baseFormDefinitionTmp);
                displayFields = Collections.unmodifiableList(lf.takeVisibleColumnNames());
            } else if (!CommonUtils.isEmpty(baseFormDefinition)) {
                ListFormDescription lfd = new ListFormDescription(baseFormDefinition);
                displayFields = Collections.unmodifiableList(lfd.getColumnNames());
            }
        }

        // Если список поле полученный по конфигу пуст, получаем все поля из сущности.
        if (CommonUtils.isEmpty(displayFields)) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            displayFields = Collections.unmodifiableList(eDescription.getPhysicalFieldNames());
        }
    }

    /**
     * Collects fields a view needs regardless of the chosen columns: the key field, the details
     * display field, the entity's active fields whose name contains color plus isActive, the
     * grouping fields, every relation's parent field names and every aggregated field. Nulls are
     * removed at the end, but duplicates are kept, so a key field that is also a group-by field
     * appears twice.
     */
    private void setDefaultDisplayFields() {
        defaultDisplayFields = new ArrayList<>();
        defaultDisplayFields.add(keyField);
        defaultDisplayFields.add(detailsDisplayIdField);
        if(getEntityTypeId() != null) {
            // The entity type id is concatenated into the SQL text here rather than bound; it is
            // an Integer, so only digits reach the query.
            String fieldsQuery = "entityTypeId=" + getEntityTypeId() +
                    " and isActive=1 and (fieldName like '%color%' or fieldName='isActive')";
            defaultDisplayFields.addAll(QueryUtils.select("fieldName").from(EntityNameConstants.ENTITYFIELD).where(fieldsQuery).getStringList());
        }

        defaultDisplayFields.addAll(groupByFields);
        defaultDisplayFields.addAll(displayRelationMap.values().stream().flatMap(v -> v.getFieldsMapping().stream().map(DisplayRelationEntry::getParentFieldName)).collect(Collectors.toList()));
        defaultDisplayFields.addAll(fieldAggregations.stream().map(DisplayFieldAggregation::getFieldName).collect(Collectors.toList()));
        defaultDisplayFields = CommonUtils.removeNulls(defaultDisplayFields);
    }

    public List<String> getDefaultDisplayFields() {
        return defaultDisplayFields;
    }

    /**
     * Single-record view types export to .docx and all others to .xlsx, so a view named Orders
     * whose name the normalizer leaves unchanged becomes Orders.xlsx.
     */
    public String getExportFileName() {
        String exportFileName = OSUtils.normalizeFileName(viewName);

        if (ViewType.isSingleRecordType(viewType)) {
            exportFileName = exportFileName + ".docx";
        } else {
            exportFileName = exportFileName + ".xlsx";
        }
        return exportFileName;
    }

    public boolean skipUserSettings() {
        return skipUserSettings;
    }
    public boolean forceRedraw() {
        return forceRedraw;
    }

    /**
     * User settings are consulted only when skipUserSettings is false and the view type supports
     * them; the favorites id is taken from the current context.
     */
    private Optional<DisplayUserSettings> getDisplayUserSettings() {
        if (!skipUserSettings() && DisplayUserSettings.isSupportedViewType(viewType)) {
            return DisplayUserSettings.getDisplayUserSettings(displayId, ContextUtils.getDisplayUserSettingsFavoritesId());
        }
        return Optional.empty();
    }

    public String getCreateButtonLabel() {
        return createButtonLabel;
    }

    public String getCreateModalButtonLabel() {
        return createModalButtonLabel;
    }

    public Integer getAutoRefreshInterval() {
        return this.autoRefreshInterval;
    }

    public boolean isDefaultCollapsed() {
        return defaultCollapsed;
    }

    public String getCalendarStartDateCalculation() {
        return calendarStartDateCalculation;
    }

    /**
     * Evaluates the start date script with the searchFields environment variable, or an empty map
     * if it is empty, exposed to the script. A null result or any exception yields the current
     * time; the error log calls getCalendarId, which may run its own script.
     */
    public DateTime getCalendarStartDate() {
        try {
            if (!CommonUtils.isEmpty(calendarStartDateCalculation)) {
                ServerDTO serverDTO = new ServerDTO();
                serverDTO.set("searchFields", CommonUtils.emptySub(ContextUtils.getEnvironmentVar("searchFields"), new HashMap<>()));
                Object calendarStartDate = JavaInterpreter.evalBase(calendarStartDateCalculation, serverDTO, "calendarStartDate");
                if (calendarStartDate != null) {
                    return new DateTime(calendarStartDate);
                }
            }
        } catch (Exception e) {
            log.error("Failed calculate calendarStartDate from CalendarId=" + getCalendarId() + ": " + ExceptionUtils.getCauseMessage(e), e);
        }

        return DateTime.now();
    }

    public TimeUnits getDefaultTimeScale() {
        // MONTH is the default when no time scale was configured or the stored value did not
        // convert.
        return CommonUtils.nullSub(defaultTimeScale, TimeUnits.MONTH);
    }

    public boolean isDisableCalendarTimeScale() {
        return disableCalendarTimeScale;
    }

    public Optional<SectionsType> getSectionsType() {
        // Returns empty when the stored sectionsType was missing or not recognized.
        return Optional.ofNullable(sectionsType);
    }
}

/*
 * Holds one field-format definition read from a FIELDFORMAT record and answers how a field's
 * values are chosen, searched and shown. The constructors fetch the record by id or short name.
 * setContents then fills the fields either through the widget type, for records that name one, or
 * by reading columns directly and resolving the lookup entity, view and list data through
 * CacheManager. Lookup choices come from the in-memory list map for list patterns, or from a query
 * on the lookup entity. That query combines a search-word condition, the resolved lookupQuery and
 * the entity access restriction. Display maps turn stored key values into display text, using
 * translated list maps cached per localization until resetLocalization drops them.
 */
package ru.ip.server.logic.fieldformat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

@SuppressWarnings("unchecked")
public class FieldFormat {

    /**
     * Separates items in a list pattern; used when sorting the "Field Style" list and when
     * splitting icon lists into items.
     */
    public static final String LIST_ITEMS_SEP_CHAR = ";";
    /**
     * Separates the parts inside one list item; an icon item must split into exactly three parts
     * (key, display, icon) or it is dropped.
     */
    public static final String LIST_INTERNAL_DISPLAY_SEP_CHAR = ":";

    public static final Integer INTEGER = 1;
    public static final Integer DOUBLE = 2;
    public static final Integer BOOLEAN = 3;
    public static final Integer STRING = 5;
    public static final Integer TEXT = 6;
    public static final Integer DATETIME = 7;
    public static final Integer DATE = 8;
    public static final Integer TIME = 9;

    public static final Integer DEFAULT_HISTORY = 20;
    public static final String DEFAULT_COMMENT_LIST = "COMMENT_LIST";

    private static final Log log = Log.getLogger(FieldFormat.class.getName());

    protected Integer fieldFormatId;
    protected Integer workspaceId;
    protected Boolean isActive;
    protected String displayName;
    /**
     * Raw type string from the record; systemDataType is parsed from it in both load paths.
     */
    protected String fieldType;
    protected String shortName;
    protected SystemDataType systemDataType;
    protected FFPatternType patternType;
    protected String pattern;
    protected String fieldStyle;
    /**
     * Table name of the lookup target in system case; replaced by the view's table when
     * lookupViewName is set, and forced to "attachment" for attachment patterns.
     */
    protected String lookupEntity;
    protected Integer lookupEntityTypeId;
    protected String lookupViewName;
    protected Integer lookupDisplayId;
    protected String lookupField;
    /**
     * True when lookupField is the lookup entity's key field; stays false when there is no lookup
     * entity or lookup setup fails before this is set.
     */
    protected Boolean isKeyLookupField = false;
    /**
     * Column shown to the user; falls back to lookupField when the lookup entity has no such
     * column.
     */
    protected String lookupFieldDisplay;
    protected String lookupFieldIcon;
    protected String lookupQuery;
    protected String lookupOrder;
    protected String regex;
    protected String fieldMessage;
    /**
     * Key to display text for list patterns, parsed once while loading; for icon lists each value
     * holds display and icon joined by "$>$>$".
     */
    protected Map<String, String> lookupMap;
    /**
     * Per-localization cache of translated list maps, filled lazily by getLocalizedLookupMap and
     * cleared per code by resetLocalization.
     */
    protected Map<String, Map<String, String>> localizedLookupMap = new HashMap<>();
    /**
     * Per-localization cache of patterns rebuilt from translated list values by
     * getLocalizedPattern.
     */
    protected Map<String, String> localizedPatternMap = new HashMap<>();

    // Widget
    protected WidgetType widgetType;
    protected WidgetStyle widgetStyle;

    // Grid
    protected Boolean canAdd;
    protected Boolean canDrillDown;
    protected Boolean inNewTab;

    // Searchable
    protected Boolean isSearchable;

    // Numbers
    protected Boolean separateThousands;
    protected Integer decimalPlaces;
    protected String minValue;
    protected String maxValue;

    /**
     * Field of the lookup entity used to group autocomplete results; exposed only when the widget
     * is AUTOCOMPLETE_WITH_GROUP.
     */
    protected String lookupFieldGroup;

    /**
     * Protected no-argument constructor skips the database load, leaving every field at its
     * declared default.
     */
    protected FieldFormat() {
    }

    /**
     * Loads the record by id and throws IllegalArgumentException when no record is found.
     */
    public FieldFormat(Integer fieldFormatId) {
        EntityDTO fieldFormat = QueryUtils.getRecordById(EntityNameConstants.FIELDFORMAT, fieldFormatId);
        if (CommonUtils.isEmpty(fieldFormat))
            throw new IllegalArgumentException("FieldFormat with id " + fieldFormatId + " not found!");

        setContents(fieldFormat);

    }

    /**
     * Same as the id constructor, but finds the record by its short name.
     */
    public FieldFormat(String shortName) {
        EntityDTO fieldFormat = QueryUtils.select()
                .from(EntityNameConstants.FIELDFORMAT)
                .whereShortName(shortName)
                .getRecord();

        if (CommonUtils.isEmpty(fieldFormat))
            throw new IllegalArgumentException("FieldFormat with shortName " + shortName + " not found!");

        setContents(fieldFormat);
    }

    /**
     * Load path for records that name a widget type: only the common columns are read here, and
     * the pattern and lookup columns are not read by this method.
     */
    private void setContentsNew(EntityDTO ffDTO) {

        widgetType = WidgetType.fromString(ffDTO.getAsString("widgetType"));
        fieldFormatId = ffDTO.getId();
        isActive = ffDTO.getAsBooleanNullSub(FieldNameConstants.IS_ACTIVE, true);
        shortName = ffDTO.getShortName();
        displayName = ffDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        fieldType = ffDTO.getAsString("fieldType");
        systemDataType = SystemDataType.fromString(fieldType);
        workspaceId = ffDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        fieldMessage = ffDTO.getAsString("fieldMessage");

        // The widget type receives this object after the common fields above are set and fills the
        // remaining properties from the same record.
        widgetType.initFieldFormatProperties(this, ffDTO);

    }

    /**
     * Chooses the load path: a record with a widgetType goes through setContentsNew, otherwise
     * each column is read directly and lookup data is resolved below.
     */
    private void setContents(EntityDTO fieldFormat) {
        if (!fieldFormat.isFieldEmpty("widgetType")) {
            /**
             * NEW:
             * FF по вновь типу, и прочитали уже параметры достаём
             */
            setContentsNew(fieldFormat);
            return;
        }
        fieldFormatId = fieldFormat.getId();
        isActive = fieldFormat.getAsBooleanNullSub(FieldNameConstants.IS_ACTIVE, true);
        displayName = fieldFormat.getAsString(FieldNameConstants.DISPLAY_NAME);
        shortName = fieldFormat.getAsString(FieldNameConstants.SHORT_NAME);
        fieldType = fieldFormat.getAsString("fieldType");
        systemDataType = SystemDataType.fromString(fieldType);
        patternType = FFPatternType.fromString(fieldFormat.getAsString("patternType"));
        pattern = fieldFormat.getAsString("pattern");
        fieldStyle = fieldFormat.getAsString("fieldStyle");
        // Entity and field names are put through toSystemCase before they are compared with entity
        // descriptions or used as cache keys.
        lookupEntity = CommonUtils.toSystemCase(fieldFormat.getAsString("lookupEntity"));
        lookupViewName = fieldFormat.getAsString("lookupViewName");
        lookupField = CommonUtils.toSystemCase(fieldFormat.getAsString("lookupField"));
        lookupFieldDisplay = CommonUtils.toSystemCase(fieldFormat.getAsString("lookupFieldDisplay"));
        // Line breaks are removed from the lookup query before it is stored.
        lookupQuery = CommonUtils.replaceIfNotNull(fieldFormat.getAsString("lookupQuery"), "\n", "");
        lookupOrder = fieldFormat.getAsString("lookupOrder");
        regex = fieldFormat.getAsString("regex");
        fieldMessage = fieldFormat.getAsString("fieldMessage");
        workspaceId = fieldFormat.getAsInteger(FieldNameConstants.WORKSPACE_ID);

        // Lookup resolution sits in a try block: a failure is only logged, and the object keeps
        // whatever was set before it, so later lookup fields may stay null.
        try {
            // A lookup view takes priority over the stored entity. Its display id, type id and
            // table name overwrite lookupEntity, so this step must run before the entity step
            // reads lookupEntity.
            if (lookupViewName != null) {
                DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(this.workspaceId, lookupViewName);
                this.lookupDisplayId = dDescription.getDisplayId();
                this.lookupEntityTypeId = dDescription.getEntityTypeId();
                this.lookupEntity = dDescription.getTableName();
            }
            // Resolves the entity type id by name in this workspace and checks whether lookupField
            // is the key; if the display column does not exist on the entity, lookupField is shown
            // instead.
            if (lookupEntity != null) {
                this.lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(this.workspaceId, lookupEntity);
                EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(lookupEntity);
                this.isKeyLookupField = CommonUtils.isSame(lookupEntityDescription.getKeyFieldName(), lookupField);
                if (!lookupEntityDescription.hasField(lookupFieldDisplay)) {
                    this.lookupFieldDisplay = this.lookupField;
                }
            }
            // List patterns are parsed into lookupMap once here; a null pattern leaves lookupMap
            // null.
            if (FFPatternType.LOOKUP_LIST == patternType && pattern != null) {
                lookupMap = getLookupListValues();
            } else if (FFPatternType.LOOKUP_WITH_ICON == patternType && pattern != null) {
                lookupMap = getLookupWithIconValues();
            } else if (FFPatternType.ATTACHMENT == patternType) {
                this.lookupEntity = "attachment";
                this.lookupEntityTypeId = EntityNameConstants.ATTACHMENT;
                this.lookupField = "attachmentId";
                this.lookupFieldDisplay = "displayName";
                this.isKeyLookupField = true;
            }
        } catch (Exception e) {
            log.warn("Failed init FF: " + this.fieldFormatId, e);
        }
    }

    public Integer getFieldFormatId() {
        return fieldFormatId;
    }

    public Boolean isActive() {
        return isActive;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public FFPatternType getPatternType() {
        return patternType;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * Uses the localization of the current context.
     */
    public String getLocalizedPattern() {
        return getLocalizedPattern(ContextUtils.getLocalization());
    }

    /**
     * Empty patterns and non-list patterns return the stored pattern unchanged. List patterns get
     * a pattern regenerated from the translated list values, computed once per localization and
     * cached until resetLocalization.
     */
    public String getLocalizedPattern(String localization) {
        if(CommonUtils.isEmpty(this.pattern) || !(this.isLookupList() ||  this.isLookupListWithIcon())){
            return this.pattern;
        }
        return this.localizedPatternMap.computeIfAbsent(localization, k -> FieldFormatUtils.generatePatternByLookupValues(this.getLocalizedLookupMap(k)));
    }

    public String getFieldStyle() {
        return fieldStyle;
    }

    public String getLookupEntity() {
        return lookupEntity;
    }

    public Integer getLookupEntityTypeId() {
        return lookupEntityTypeId;
    }

    public Boolean isKeyLookupField() {
        return isKeyLookupField;
    }

    public String getLookupField() {
        return lookupField;
    }

    public String getLookupFieldDisplay() {
        return lookupFieldDisplay;
    }

    /**
     * An icon column is offered only for the AUTOCOMPLETE_WITH_ICON widget; other widgets get
     * empty even when lookupFieldIcon is set.
     */
    public Optional<String> getLookupFieldIcon() {
        return WidgetType.AUTOCOMPLETE_WITH_ICON.equals(widgetType) ? Optional.ofNullable(lookupFieldIcon) : Optional.empty();
    }

    public String getLookupQuery() {
        return lookupQuery;
    }

    public String getLookupOrderBy() {
        return lookupOrder;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public WidgetStyle getWidgetStyle() {
        return widgetStyle;
    }

    public Boolean getCanAdd() {
        return canAdd;
    }

    public Boolean getCanDrillDown() {
        return canDrillDown;
    }


    public Boolean getInNewTab() {
        return inNewTab;
    }

    public Boolean getSearchable() {
        return isSearchable;
    }

    public Boolean getSeparateThousands() {
        return separateThousands;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    /**
     * Returns key-to-display pairs for a field's choices. List patterns return the stored
     * lookupMap as is, ignoring entity, word and paging. Entity and calendar patterns query the
     * lookup entity. Any other pattern logs a warning and returns an empty map.
     */
    public Map getLookupValues(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart, Paging paging) {
        Map<?, ?> valuesMap = new HashMap();

        if (FFPatternType.LOOKUP_LIST == this.patternType || FFPatternType.LOOKUP_WITH_ICON == this.patternType) {
            valuesMap = this.lookupMap;
        } else if (FFPatternType.LOOKUP_ENTITY == this.patternType || isCalendar()) {
            // Select order is key, display, then the optional icon, then the optional group id and
            // group display.
            List<String> selectFields = new ArrayList<>();
            selectFields.add(this.lookupField);
            selectFields.add(this.lookupFieldDisplay);
            this.getLookupFieldIcon().ifPresent(selectFields::add);
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(this.getLookupEntity());
            String groupFieldName;
            String groupDisplayField;
            // For grouped autocomplete, the group field must exist on the lookup entity or
            // getEntityFieldOrThrowException throws. If that field's own format is an
            // autocomplete, its display is reached through a join chain; otherwise the group
            // display is empty.
            if(WidgetType.AUTOCOMPLETE_WITH_GROUP.equals(this.getWidgetType())){
                Optional<String> fieldGroup = this.getLookupFieldGroup();
                if(fieldGroup.isPresent()) {
                    EntityField entityField = lookupEntityDescription.getEntityFieldOrThrowException(fieldGroup.get());
                    groupFieldName = entityField.getFieldName();
                    FieldFormat groupFF = entityField.getFieldFormat();
                    if(groupFF!=null && WidgetTypeUtils.isAutocompleteFamily(groupFF.getWidgetType())){
                        groupDisplayField = QueryBuilderHelper.makeJoinChain(groupFieldName, groupFF.getLookupFieldDisplay());
                    } else {
                        groupDisplayField = "";
                    }
                    selectFields.add(groupFieldName);
                    selectFields.add(groupDisplayField);
                } else {
                    groupFieldName = "";
                    groupDisplayField = "";
                }
            } else {
                groupFieldName = "";
                groupDisplayField = "";
            }
            // The filter combines the resolved lookupQuery, the access restriction and the search
            // word; its bindings come only from the search word.
            QueryWherePart queryWherePart = this.getLookupEntityQueryWithSearchString(entity, fieldsValues, wordPart);
            // Sorts by lookupOrder when set, otherwise by the display column.
            String orderByField = CommonUtils.nullSub(this.lookupOrder, this.lookupFieldDisplay);
            SimpleQuery query = QueryUtils.select(selectFields)
                    .from(lookupEntityDescription)
                    .andWhere(queryWherePart);
            // Icon and grouped widgets with a lookup view apply the view's search fields, taken
            // from the entity's fields or, without an entity, from the passed field values.
            if(WidgetType.AUTOCOMPLETE_WITH_ICON.equals(this.getWidgetType()) && CommonUtils.notEmpty(getLookupViewName())){
                DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(getLookupViewName());
                query.setDisplayData(new DisplaySearchFields(displayDescription, entity != null ? entity.getFieldList() : fieldsValues));
            }
            if(WidgetType.AUTOCOMPLETE_WITH_GROUP.equals(this.getWidgetType()) && CommonUtils.notEmpty(getLookupViewName())){
                DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(getLookupViewName());
                query.setDisplayData(new DisplaySearchFields(displayDescription, entity != null ? entity.getFieldList() : fieldsValues));
            }
            // limitWithOffset returns the query to keep building on, so its result replaces query
            // before ordering is added.
            if (paging != null) {
                query = query.limitWithOffset(paging.getStartRow(), paging.getCount());
            }
            // With a group field, rows sort by group first and then by the display order, so each
            // group's items come together.
            if(this.getLookupFieldGroup().isPresent()){
                query.orderByFields(Arrays.asList(groupFieldName, orderByField));
            } else{
                query.orderBy(orderByField);
            }
            // Icon results pack display and icon into one value joined by "$>$>$", with empty
            // strings for missing parts; for example, display "Red" and no icon gives "Red$>$>$".
            // Collectors.toMap keeps no row order and throws IllegalStateException if two rows
            // share a key.
            if (getLookupFieldIcon().isPresent()) {
                valuesMap = query.getRecordList().stream().collect(Collectors.toMap(r -> r.getAsString(lookupField), r -> CommonUtils.emptySub(r.getAsString(lookupFieldDisplay), "") + "$>$>$" + CommonUtils.emptySub(r.getAsString(lookupFieldIcon), "")));
            }else if(this.getLookupFieldGroup().isPresent()){
                Map<String, String> finalValuesMap = new LinkedHashMap<>();
                query.getRecordList().forEach(r -> finalValuesMap.put(r.getAsString(lookupField),
                        CommonUtils.emptySub(r.getAsString(lookupFieldDisplay), "") + "$>$>$" + CommonUtils.emptySub(r.getAsString(groupFieldName), "")
                        + "$>$>$" + CommonUtils.emptySub(CastUtils.getStringValue(r.getFieldList().get("\""+groupDisplayField+"\"")),"")));
                valuesMap = finalValuesMap;
            }else{
                // Plain results map the key column to the display column.
                valuesMap = query.getMap(this.lookupField, this.lookupFieldDisplay);
            }
        } else {
            log.warn("Unknown lookup patternType: " + this.patternType);
        }

        return valuesMap;
    }

    /**
     * Page-number variant: page n starts at row n times AUTOCOMPLETE_PAGE_LENGTH and returns one
     * page, so page 3 starts at 3 × AUTOCOMPLETE_PAGE_LENGTH. With no page, rows from 0 are capped
     * at 5000.
     */
    public Map getLookupValues(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart, Integer page) {

        Paging paging = new Paging();
        if (page != null) {
            paging.setStartRow(CommonUtils.nullSub(page, 0) * Constants.AUTOCOMPLETE_PAGE_LENGTH);
            paging.setCount(Constants.AUTOCOMPLETE_PAGE_LENGTH);
        } else {
            paging.setStartRow(0);
            paging.setCount(5000);
        }

        return getLookupValues(entity, fieldsValues, wordPart, paging);
    }

    /**
     * Returns an always-true condition when the word is empty, is the wildcard "%", or the pattern
     * is not LOOKUP_ENTITY, so calendar formats get no word filter. Otherwise both lookup columns
     * must exist on the entity or getEntityFieldOrThrowException throws.
     */
    public QueryWherePart getQueryPartByLookupEntityFields(String wordPart) {

        if (CommonUtils.isEmpty(wordPart) || "%".equals(wordPart) || !(this.patternType == FFPatternType.LOOKUP_ENTITY)) {
            return new QueryWherePart("1=1");
        }
        
        EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(this.lookupEntityTypeId);
        EntityField refLookupField = lookupEntityDescription.getEntityFieldOrThrowException(this.lookupField);
        EntityField dspLookupField = lookupEntityDescription.getEntityFieldOrThrowException(this.lookupFieldDisplay);

        return buildWhereQueryByFields(refLookupField.getFieldName(), dspLookupField.getFieldName(),
                refLookupField.getSystemDataType(), dspLookupField.getSystemDataType(), wordPart);
    }

    /**
     * Builds a named-parameter condition. A STRING display column gets a contains match with
     * underscores escaped; other display types get an equality on the word cast to that type. When
     * CastUtils.isType accepts the word for the key type, an or-branch also matches the key. For
     * example, if the key type accepts "42", the result is "name like :_ff_str_word_part or
     * id=:_ff_ref_value", bound to "%42%" and the cast 42.
     */
    public static QueryWherePart buildWhereQueryByFields(String refFieldName, String dspFieldName, SystemDataType refSDT, SystemDataType dspSDT, String wordPart) {
        Map<String, Object> bindings = new HashMap<>();
        String whereQuery;

        if (dspSDT == SystemDataType.STRING) {
            whereQuery = dspFieldName + " like :_ff_str_word_part";
            bindings.put("_ff_str_word_part", "%" + SQLUtils.escapeUnderscore(wordPart) + "%");
        } else {
            whereQuery = dspFieldName + "=:_ff_sdp_word_part";
            bindings.put("_ff_sdp_word_part", CastUtils.toType(wordPart, dspSDT));
        }

        if (CastUtils.isType(wordPart, refSDT)) {
            whereQuery = whereQuery + " or " + refFieldName + "=:_ff_ref_value";
            bindings.put("_ff_ref_value", CastUtils.toType(wordPart, refSDT));
        }

        return new QueryWherePart(whereQuery, bindings);
    }

    /**
     * Without a lookupQuery the condition is "1=1". Otherwise the query's variables are filled
     * from the entity or, when entity is null, from fieldsValues wrapped in a ServerDTO, and the
     * result goes through SQLUtils.normalizeBooleanQuery.
     */
    public String getResolvedLookupQuery(EntityDTO entity, Map<String, Object> fieldsValues) {
        if (CommonUtils.isEmpty(this.lookupQuery)) {
            return "1=1";
        } else {
            String resolvedQuery;
            if (entity == null) {
                ServerDTO serverDTO = new ServerDTO();
                serverDTO.set(fieldsValues);
                resolvedQuery = JavaInterpreter.resolveQueryVars(this.lookupQuery, serverDTO);
            } else {
                resolvedQuery = JavaInterpreter.resolveQueryVars(this.lookupQuery, entity);
            }

            return SQLUtils.normalizeBooleanQuery(resolvedQuery);
        }
    }

    /**
     * Keeps the word part's bindings so its named parameters still resolve after
     * SQLUtils.appendQuery joins the three conditions.
     */
    public QueryWherePart getLookupEntityQueryWithSearchString(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart) {

        QueryWherePart wordQueryPart = this.getQueryPartByLookupEntityFields(wordPart);
        String resolvedLookupQueryPart = this.getResolvedLookupQuery(entity, fieldsValues);
        String entityAccessRestrictQuery = EntityAccess.getRestrictQuery(this.lookupEntity);

        String summaryQueryPart = SQLUtils.appendQuery(resolvedLookupQueryPart, Arrays.asList(entityAccessRestrictQuery, wordQueryPart.getWhereQuery()));

        return new QueryWherePart(summaryQueryPart, wordQueryPart.getBindings());
    }

    /**
     * Older builder that inlines the search word through SQLUtils.like instead of bindings. The
     * key-column branch is added, in parentheses, only when key and display columns differ and the
     * word casts to the key type. The access restriction is looked up here by entity type id, not
     * by name.
     */
    @Deprecated
    public String getLookupEntityResolvedQuery(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart) {

        String whereQuery = "1=1";

        if (patternType == FFPatternType.LOOKUP_ENTITY) {
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(this.lookupEntityTypeId);
            EntityField lookupFD = lookupEntityDescription.getEntityField(lookupField);
            EntityField lookupFDD = lookupEntityDescription.getEntityField(lookupFieldDisplay);

            if (!CommonUtils.isEmpty(wordPart) && !"%".equals(wordPart)) {
                whereQuery = SQLUtils.like(lookupFieldDisplay, lookupFDD.getSystemDataType(), wordPart);

                if (!lookupField.equals(lookupFieldDisplay)) {
                    if (CastUtils.isType(wordPart, lookupFD.getSystemDataType()))
                        whereQuery = "(" + whereQuery + " OR " + SQLUtils.like(lookupField, lookupFD.getSystemDataType(), wordPart) + ")";
                }
            }
        }

        if (!CommonUtils.isEmpty(lookupQuery)) {
            String resolvedQuery = getResolvedLookupQuery(entity, fieldsValues);
            whereQuery = SQLUtils.appendQuery(resolvedQuery, whereQuery);
        }

        whereQuery = SQLUtils.appendQuery(whereQuery, EntityAccess.getRestrictQuery(lookupEntityTypeId));

        return whereQuery;
    }

    /**
     * Unfiltered variant that passes a fresh Paging with its default values.
     */
    public Map getLookupValues(EntityDTO entity, Map<String, Object> fieldsValues) {
        return getLookupValues(entity, fieldsValues, null, new Paging());
    }

    // Методы получения расшифровки для поля (начало)

    public Map<String, String> getLookupDisplayMap(Collection<?> valueList) { // Значения могут сохраняться в базу всё ещё в строковом виде. Потом исправим.

        // Maps each stored value, as a string, to its display text; an empty input gives an empty
        // map.
        Map<String, String> displayMap = new HashMap<>();
        if (CommonUtils.isEmpty(valueList)) {
            return displayMap;
        }

        // Plain lists translate through the localized map and icon lists through the raw
        // lookupMap; a value missing from the list is shown as itself.
        if (this.isLookupList() && this.lookupMap != null && !this.lookupMap.isEmpty()) {
            Map<String, String> localLookupMap = getLocalizedLookupMap();
            for (Object value : valueList) {
                String sValue = CastUtils.getStringValue(value);
                displayMap.put(sValue, CommonUtils.nullSub(localLookupMap.get(sValue), sValue));
            }
        } else if (this.isLookupListWithIcon() && this.lookupMap != null && !this.lookupMap.isEmpty()) {
            for (Object value : valueList) {
                String sValue = CastUtils.getStringValue(value);
                displayMap.put(sValue, CommonUtils.nullSub(this.lookupMap.get(sValue), sValue));
            }
        } else if (isLookupEntityPattern()) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(this.lookupEntityTypeId);
            EntityField lookupEntityField = eDescription.getEntityFieldOrThrowException(this.lookupField);
            // Вот где-то тут надо приводить типы, в которые пытаемся запихнуть ключи lookupEntity для запроса и транслировать обратно...

            List<?> typedValueList = CastUtils.toTypedBingingArray(valueList, lookupEntityField.getSystemDataType());

            displayMap = QueryUtils.select()
                    .from(eDescription)
                    .where(lookupEntityField.getFieldName() + " in (:_lookup_values)")
                    .bind("_lookup_values", typedValueList)
                    .getMapStrStr(this.lookupField, this.lookupFieldDisplay);

            // todo: orderBy
        } else if (this.systemDataType.equals(SystemDataType.DATETIME)) {
            // Date and time types format each value through CastUtils; Collectors.toMap throws
            // IllegalStateException if two values share a string form.
            return valueList
                    .stream()
                    .collect(Collectors.toMap(CastUtils::getStringValue, o -> CastUtils.getStringValue(CastUtils.getDateTime(o))));
        } else if (this.systemDataType.equals(SystemDataType.DATE)) {
            return valueList
                    .stream()
                    .collect(Collectors.toMap(CastUtils::getStringValue, o -> CastUtils.getStringValue(CastUtils.getDateValueWithoutTime(o))));
        } else if (this.systemDataType.equals(SystemDataType.TIME)) {
            return valueList
                    .stream()
                    .collect(Collectors.toMap(CastUtils::getStringValue, o -> CastUtils.getStringValue(CastUtils.getTimeValue(o))));
        } else {
            // Any other format shows each value as its own string.
            for (Object value : valueList) {
                String sValue = CastUtils.getStringValue(value);
                displayMap.put(sValue, sValue);
            }
        }

        return displayMap;
    }

    public Map<String, String> getLookupValuesDisplay(Object keyValue) {
        // A null value gives an empty map instead of a query.
        if (keyValue == null) {
            return new HashMap<>();
        }

        return getLookupDisplayMap(Arrays.asList(keyValue));
    }

    /**
     * Returns the display text for one value; when the display map comes back empty, such as an
     * entity query matching no row, the value's string is returned instead.
     */
    public Object getLookupValueDisplay(Object keyValue) {
        if (keyValue == null) {
            return null;
        }

        String keyValueStr = CastUtils.getStringValue(keyValue);
        Map<String, String> lMap = getLookupValuesDisplay(keyValueStr);
        if (lMap != null && !lMap.isEmpty()) {
            return lMap.get(keyValueStr);
        } else {
            return keyValueStr;
        }
    }

    // Методы получения расшифровки для поля (конец)

    public Map<Object, Object> getFilteredValues(String wordPart) {
        // Works only for LOOKUP_ENTITY with the autocomplete field style. It builds a like
        // condition on the display column, ANDs the raw lookupQuery text without resolving
        // variables, and sorts by display; any error is printed and an empty map is returned.
        if (FFPatternType.LOOKUP_ENTITY == patternType && FieldStyle.AUTOCOMPLETE.getName().equalsIgnoreCase(fieldStyle)) {
            try {
                StringBuilder qsb = new StringBuilder();
                qsb.append("(").append(SQLUtils.like(lookupFieldDisplay, SystemDataType.STRING, wordPart)).append(")");
                if (lookupQuery != null && !"".equals(lookupQuery)) {
                    qsb.append(" AND (").append(lookupQuery).append(")");
                }
                return QueryUtils.select()
                        .from(this.lookupEntityTypeId)
                        .where(qsb.toString())
                        .orderBy(this.lookupFieldDisplay)
                        .getMap(lookupField, lookupFieldDisplay);
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
            }
        } else {
            log.warn("Lookup patternType: " + patternType + " or fieldStyle: " + fieldStyle
                    + " can't be used with getFilteredValues method");
        }

        return new HashMap<>();
    }

    // Методы работы с lookupList
    private Map<String, String> getLookupListValues() {
        // Loading a list may rewrite pattern: system lists replace it with a generated pattern,
        // and the "Field Style" list is sorted by item text before parsing, so "b;a" becomes
        // "a;b".
        if (FieldFormatUtils.isSystemLookupList(this.shortName)) {
            this.pattern = FieldFormatUtils.initSystemLookupListPattern(this.shortName);
        } else if ("Field Style".equalsIgnoreCase(this.shortName)) {
            this.pattern = Arrays.stream(this.pattern.split(LIST_ITEMS_SEP_CHAR)).sorted().collect(Collectors.joining(LIST_ITEMS_SEP_CHAR));
        }

        return FieldFormatUtils.parseLookupListValues(this.pattern);
    }

    /**
     * Parses key:display:icon items into key to display$>$>$icon; for example, "1:Red:r.png" gives
     * 1 mapped to "Red$>$>$r.png". Items without exactly three parts are skipped, and the map is
     * then sorted by value.
     */
    private Map<String, String> getLookupWithIconValues() {
        Map<String, String> valuesMap = new LinkedHashMap<>();
        if (this.pattern != null && !this.pattern.isEmpty()) {
            Stream.of(this.pattern.split(LIST_ITEMS_SEP_CHAR)).forEach(it -> {
                String[] separatedListPair = it.split(LIST_INTERNAL_DISPLAY_SEP_CHAR);
                if (separatedListPair.length == 3) {
                    valuesMap.put(CastUtils.getStringValue(separatedListPair[0]), separatedListPair[1] + "$>$>$" + separatedListPair[2]);
                }
            });
        }

        return CommonUtils.sortMapByValue(valuesMap);
    }
    /**
     * Проверяет, является ли данный FF специальным паттерном
     */
    public Boolean isLookupEntityPattern() {
        // Entity-backed formats are lookup entity, attachment or calendar; getLookupDisplayMap
        // queries a table for all of them.
        return isLookupEntity() || isAttachment()|| isCalendar();
    }

    /**
     * @return является оно паттерном взаимодействия с таблицей
     */
    public boolean isCalendar() {
        // A calendar is recognised by the widget type or by the field style name, compared
        // case-insensitively.
        return WidgetType.CALENDAR.equals(widgetType)
        || FieldStyle.CALENDAR.getName().equalsIgnoreCase(fieldStyle);
    }

    /**
     * Проверяет, является ли паттерн случаем Lookup
     * и при этом у него указан отдельный lookupFieldDisplay
     */
    public Boolean isLookupEntityWithDifferentFields() {
        return isLookupEntityPattern() && !lookupField.equals(lookupFieldDisplay);
    }

    public boolean isDynamicIcon() {
       // True only for the AUTOCOMPLETE_WITH_ICON widget with a lookup view name set.
       return Boolean.TRUE.equals(WidgetType.AUTOCOMPLETE_WITH_ICON.equals(widgetType) && CommonUtils.notEmpty(this.getLookupViewName()));
    }

    /**
     * Проверяет, нужно ли получать расшифровку для значения
     */
    public Boolean hasDisplayValue() {
        // Unlike isLookupEntityPattern, this does not count calendars.
        return isAttachment() || isLookupEntity() || isLookupList() || isLookupListWithIcon();
    }

    /**
     * Проверяет, Attachment ли это
     */
    public Boolean isAttachment() {
        return FFPatternType.ATTACHMENT == patternType;
    }

    /**
     * Проверяет, LookupEntity ли это
     */
    public Boolean isLookupEntity() {
        return FFPatternType.LOOKUP_ENTITY == patternType;
    }

    /**
     * Проверяет, LookupList ли это
     */
    public Boolean isLookupList() {
        return FFPatternType.LOOKUP_LIST == patternType;
    }


    /**
     * Проверяет, LookupListWithIcon ли это
     */
    public Boolean isLookupListWithIcon() {
        return FFPatternType.LOOKUP_WITH_ICON == patternType;
    }

    /**
     * Проверяет, виртуальная ли это джоин связь
     */
    public Boolean isVirtualJoin() {
        // A null pattern type is not treated as a virtual join.
        return patternType != null && patternType.isVirtualJoinType();
    }


    public SystemDataType getSystemDataType() {
        return systemDataType;
    }

    public Integer getLookupDisplayId() {
        return lookupDisplayId;
    }

    /**
     * Allowed only for list patterns; others throw IllegalArgumentException. Returns the
     * untranslated map, which is null when the list pattern was null.
     */
    public Map<String, String> getLookupMap() {
        if (!this.isLookupList() && !this.isLookupListWithIcon()) {
            throw new IllegalArgumentException("Method getLookupMap() unavailable for patternType=" + patternType);
        }
        return this.lookupMap;
    }

    public Map<String, String> getLookupMapWithIcon() {
        // Allowed for icon lists and, whatever the pattern type, for the COMBOBOX_WITH_ICON
        // widget; anything else throws.
        if (Boolean.TRUE.equals(!this.isLookupListWithIcon()) && !WidgetType.COMBOBOX_WITH_ICON.equals(this.getWidgetType())) {
            throw new IllegalArgumentException("Method getLookupMapWithIcon() unavailable for patternType=" + patternType);
        }
        return this.lookupMap;
    }
    
    public Map<String, String> getLocalizedLookupMap() {
        return this.getLocalizedLookupMap(ContextUtils.getLocalization());
    }
    
    /**
     * A null localization returns the untranslated map; otherwise the translated map is built once
     * per code and cached until resetLocalization.
     */
    public Map<String, String> getLocalizedLookupMap(String localization) {
        if (!this.isLookupList() && !this.isLookupListWithIcon()) {
            throw new IllegalArgumentException("Method getLocalizedLookupMap() unavailable for patternType=" + patternType);
        }
        if (localization == null) {
            return this.getLookupMap();
        }
        if (!this.localizedLookupMap.containsKey(localization)) {
            Map<String, String> localizedMap = FieldFormatUtils.getLocalizedLookupValues(localization, this.shortName, this.getLookupMap());
            this.localizedLookupMap.put(localization, localizedMap);
        }
        return this.localizedLookupMap.get(localization);
    }


    /**
     * Возвращает сообщение, показываемое в месте ввода если поле не заполнено
     */
    public String getFieldMessage() {
        return this.fieldMessage;
    }

    /**
     * @return Рег выражение
     */
    public String getRegex() {
        return this.regex;
    }

    public String getLookupViewName() {
        return this.lookupViewName;
    }

    @Override
    public String toString() {
        return "FieldFormat{" +
                "fieldFormatId=" + fieldFormatId +
                ", workspaceId=" + workspaceId +
                ", isActive=" + isActive +
                ", displayName='" + displayName + '\'' +
                ", fieldType='" + fieldType + '\'' +
                ", shortName='" + shortName + '\'' +
                ", systemDataType=" + systemDataType +
                ", patternType=" + patternType +
                ", pattern='" + pattern + '\'' +
                ", fieldStyle='" + fieldStyle + '\'' +
                ", lookupEntity='" + lookupEntity + '\'' +
                ", lookupEntityTypeId=" + lookupEntityTypeId +
                ", lookupViewName='" + lookupViewName + '\'' +
                ", lookupDisplayId=" + lookupDisplayId +
                ", lookupField='" + lookupField + '\'' +
                ", isKeyLookupField=" + isKeyLookupField +
                ", lookupFieldDisplay='" + lookupFieldDisplay + '\'' +
                ", lookupFieldIcon='" + lookupFieldIcon + '\'' +
                ", lookupQuery='" + lookupQuery + '\'' +
                ", lookupOrder='" + lookupOrder + '\'' +
                ", regex='" + regex + '\'' +
                ", fieldMessage='" + fieldMessage + '\'' +
                ", lookupMap=" + lookupMap +
                ", localizedLookupMap=" + localizedLookupMap +
                ", localizedPatternMap=" + localizedPatternMap +
                ", widgetType=" + widgetType +
                ", widgetStyle=" + widgetStyle +
                ", canAdd=" + canAdd +
                ", canDrillDown=" + canDrillDown +
                ", inNewTab=" + inNewTab +
                ", isSearchable=" + isSearchable +
                ", separateThousands=" + separateThousands +
                ", decimalPlaces=" + decimalPlaces +
                ", minValue='" + minValue + '\'' +
                ", maxValue='" + maxValue + '\'' +
                ", lookupFieldGroup='" + lookupFieldGroup + '\'' +
                '}';
    }

    public EntityDescription getLookupEntityDescription() {
        // Null when no lookup entity type was resolved.
        if (this.lookupEntityTypeId == null) {
            return null;
        }

        return CacheManager.getInstance().getEntityDescription(this.lookupEntityTypeId);
    }

    public EntityField getLookupEntityField() {
        // Returns null when the lookup entity or the field name is unset.
        if (this.lookupEntityTypeId == null || this.lookupField == null) {
            return null;
        }

        return this.getLookupEntityDescription().getEntityField(this.lookupField);
    }

    public EntityField getLookupEntityFieldDisplay() {
        // Returns null when the lookup entity or the display field name is unset.
        if (this.lookupEntityTypeId == null || this.lookupFieldDisplay == null) {
            return null;
        }

        return this.getLookupEntityDescription().getEntityField(this.lookupFieldDisplay);
    }

    public Boolean isUniqueLookupField() {
        // No lookup entity means not unique, and a key field counts as unique; otherwise the
        // entity description decides for lookupField.
        if (this.lookupEntityTypeId == null) {
            return false;
        }

        if (this.isKeyLookupField) {
            return true;
        }

        // todo: Или тут проверить уникальность поля/множества полей?..

        return this.getLookupEntityDescription().isUniqueField(this.lookupField);
    }

    /**
     * Drops the cached translations for one code so the next request rebuilds them from the list
     * values.
     */
    public void resetLocalization(String localizationCode) {
        this.localizedPatternMap.remove(localizationCode);
        this.localizedLookupMap.remove(localizationCode);
    }

    public Optional<String> getLookupFieldGroup(){
        // Offered only for AUTOCOMPLETE_WITH_GROUP widgets; getLookupValues uses its presence to
        // pick grouped ordering and grouped output.
        return WidgetType.AUTOCOMPLETE_WITH_GROUP.equals(widgetType) ? Optional.ofNullable(lookupFieldGroup) : Optional.empty();
    }
}

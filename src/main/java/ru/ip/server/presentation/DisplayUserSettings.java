/*
 * Loads and saves one user's list settings for a display (ordering, grouping, search values,
 * filter JSON, form definition, pinned columns), stored as DisplayUserSettings records. The
 * constructor finds a record by display and user, or by favorites id, and copies its columns into
 * fields. It splits semicolon-joined lists and parses the form definition into visible column
 * names. The static setDisplayUserSettings writes the same columns back, inserting a record when
 * none matches and updating the found one otherwise. getSettingsEntity is the lookup shared by
 * both paths, and getDisplayUserSettings reaches instances through CacheManager unless the context
 * asks to skip settings.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.rest.filters.ComplexFilter;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayUserSettings {

	private static final Log log = Log.getLogger(DisplayUserSettings.class.getName());

	/**
	 * Separates list items and search pairs in stored strings; searchFieldString2Map splits on the
	 * same literal ";".
	 */
	public static final String PARAM_LIST_SEP_CHAR = ";";
	/**
	 * Separates a search field name from its value within one pair, e.g. "status=open".
	 */
	public static final String PARAM_VALUE_SEP_CHAR = "=";

	// Ищем настройки по DISPLAY и USER_ID
	private final static String USER_SETTINGS_QUERY = "displayId=:dsid and " + "userId=:usrid";

	// Имена полей в метаданных сущности [DisplayUserSettings]
	public final static String DISPLAY_USER_SETTINGS_ID = "displayUserSettingsId";
	public final static String GROUP_BY_FIELD = "groupByField";
	public final static String ORDER_BY_FIELD = "orderByField";
	public final static String FILTER_QUERY = "filterQuery";
	public final static String BASE_FORM_DEFINITION = "baseFormDefinition";
	public final static String PINNED_COLUMN_DEFINITION = "pinned_column_definition";
	public final static String USER_ID = "userId";
	public final static String DISPLAY_ID = "displayId";
	public final static String IS_FAVORITES = "isFavorites";
	public final static String DISPLAY_NAME = "displayName";
	public final static String SEARCH_FIELD_VALUES = "searchFieldValues";

	/**
	 * Favorites id meaning "no favorites record": getSettingsEntity then queries by display and
	 * user and excludes rows flagged as favorites.
	 */
	public static final int NO_FAVORITES_ID = 0;

	private Integer displayUserSettingsId;
	private Integer displayId;
	private Integer userId;
	private Boolean isFavorites;
	private String displayName;
	private String baseFormDefinition;
	private String pinnedColumnDefinition;
	/**
	 * Localized form definitions keyed by localization string, filled lazily by
	 * getLocalizedBaseFormDefinition and kept for the life of this instance.
	 */
	private final Map<String, String> localizedBaseFormDefinitionMap = new HashMap<>();

	private List<String> orderByFields;
	private List<String> groupByFields;
	private List<String> displayFields;
	// Имя поля поиска и его значение при сохранении преобразуются в строку
	private Map<String, Object> searchFieldValues = new HashMap<>();
	/**
	 * Raw filter JSON as stored; filter is built from it only when it is non-null, so both are
	 * null when nothing was saved.
	 */
	private String filterJson;
	private ComplexFilter filter;
	

	/**
	 * With a null display or user id the constructor returns at once and all fields stay null,
	 * which isEmpty reports. When no record matches, searchFieldValues keeps its empty map and the
	 * rest stay null.
	 */
	public DisplayUserSettings(Integer displayId, Integer userId, Integer favoritesId) {
		if (displayId == null || userId == null)
			return;
		
		EntityDTO userSettingsDTO = getSettingsEntity(displayId, userId, favoritesId);
		if (!CommonUtils.isEmpty(userSettingsDTO)) {
			setContents(userSettingsDTO);
		}
	}
	
	/**
	 * A failure to parse baseFormDefinition is logged and leaves displayFields null, while the
	 * other fields still load.
	 */
	private void setContents(EntityDTO userSettingsDTO) {
		this.displayUserSettingsId = userSettingsDTO.getKeyValue();
		this.displayId = userSettingsDTO.getAsInteger(DISPLAY_ID);
		this.userId = userSettingsDTO.getAsInteger(USER_ID);

		this.isFavorites = userSettingsDTO.getAsBooleanNullSub(IS_FAVORITES, false);
		this.displayName = userSettingsDTO.getAsString(DISPLAY_NAME);
		this.baseFormDefinition = userSettingsDTO.getAsString(BASE_FORM_DEFINITION);
		this.pinnedColumnDefinition = userSettingsDTO.getAsString(PINNED_COLUMN_DEFINITION);
		// A stored "name;date" becomes the two-element list [name, date].
		this.orderByFields = CommonUtils.split(userSettingsDTO.getAsString(ORDER_BY_FIELD), PARAM_LIST_SEP_CHAR);
		this.groupByFields = CommonUtils.split(userSettingsDTO.getAsString(GROUP_BY_FIELD), PARAM_LIST_SEP_CHAR);
		this.filterJson = userSettingsDTO.getAsString(FILTER_QUERY);
		if (filterJson != null) {
			this.filter = new ComplexFilter(filterJson);
		}
		try {
			ListForm lf = new ListForm(baseFormDefinition);
			// displayFields is wrapped unmodifiable; the order and group lists are handed out as
			// split produced them.
			this.displayFields = Collections.unmodifiableList(lf.takeVisibleColumnNames());
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			log.warn("Failed to parse baseFormDefinition, displayUserSettingsId=" + displayUserSettingsId + ": "
					+ ExceptionUtils.getCauseMessage(e));
		}
		// Comes after the form parse, and a parse failure is caught above, so search values load
		// either way.
		this.searchFieldValues = searchFieldString2Map(userSettingsDTO.getAsString(SEARCH_FIELD_VALUES));
	}

	public Integer getUserId() {
		return userId;
	}

	public List<String> getOrderByFields() {
		return orderByFields;
	}

	public List<String> getGroupByFields() {
		return groupByFields;
	}

	public Integer getDisplayUserSettingsId() {
		return displayUserSettingsId;
	}

	public Integer getDisplayId() {
		return displayId;
	}

	public String getBaseFormDefinition() {
		return baseFormDefinition;
	}

	public String getPinnedColumnDefinition() {
		return pinnedColumnDefinition;
	}

	/**
	 * Empty when the display id or form definition is missing. Otherwise the cached display
	 * description supplies short name and view type, and each localization is computed once and
	 * then served from localizedBaseFormDefinitionMap.
	 */
	public Optional<String> getLocalizedBaseFormDefinition(String localization) {
		if (Objects.isNull(displayId) || Objects.isNull(baseFormDefinition)) {
			return Optional.empty();
		}
		DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(displayId);
		return Optional.of(localizedBaseFormDefinitionMap.computeIfAbsent(localization,
				k -> DisplayUtils.localizedBaseFormDefinition(k, dd.getShortName(), dd.getViewType(),
						baseFormDefinition)));
	}

	public Map<String, Object> getSearchFieldValues() {
		return searchFieldValues;
	}

	public Object getParamValue(String paramFieldName) {
		// Keys were stored via toSystemCase in searchFieldString2Map, so the requested name is
		// normalized the same way before lookup.
		return searchFieldValues.get(CommonUtils.toSystemCase(paramFieldName));
	}

	/**
	 * True after the constructor's early return, and also when no record matched, since these
	 * fields then stay null.
	 */
	public Boolean isEmpty() { return (displayId == null || userId == null); }
	
	/**
	 * Записывает исходные данные из формы фильтрации данных и формы настройки
	 * отображения в метаданные видов
	 */
	public static void setDisplayUserSettings(Integer displayId, Map<String, Object> searchFieldValueMap,
			Map<String, Object> filterFieldMap, String formDefinition, List<String> groupByFields,
			List<String> orderByFields, Boolean isFavorites, Integer favoritesId, String displayName,
			String pinnedColumnDefinition)
			throws JsonProcessingException {

		EntityDTO displayUserSettings = null;
		// The lookup is skipped only when saving a new favorite (isFavorites true, favoritesId 0),
		// so that case always inserts a fresh record. Both arguments must be non-null because they
		// are unboxed here.
		if (!isFavorites || favoritesId != 0) {
			displayUserSettings = getSettingsEntity(displayId, ContextUtils.getCurrentUserId(), favoritesId);
		}
		DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
		String filterQuery = null;
		
		// An empty map gives an empty string; the map itself must be non-null because its entries
		// are iterated.
		String searchFieldValues = searchFieldValuesToString(searchFieldValueMap);

		// filterQuery stays null when the filter map is empty or the builder returns null, so
		// saving then clears any stored filter.
		if (!CommonUtils.isEmpty(filterFieldMap)) {
			EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId());
			QueryFilter fq = JsonFilterBuilder.getFilter(eDescription, filterFieldMap);
			if (fq != null)
				filterQuery = fq.toJson();
		}

		// The insert path sets display, user and favorites flag once; the update path keeps those
		// and overwrites only the editable columns.
		if (CommonUtils.isEmpty(displayUserSettings)) {
			displayUserSettings = new EntityDTO("DisplayUserSettings");
			displayUserSettings.set(DISPLAY_ID, displayId);
			displayUserSettings.set(USER_ID, ContextUtils.getCurrentUserId());
			displayUserSettings.set(IS_FAVORITES, isFavorites);
			displayUserSettings.set(DISPLAY_NAME, displayName);
			displayUserSettings.set(GROUP_BY_FIELD, CommonUtils.join(groupByFields, PARAM_LIST_SEP_CHAR));
			displayUserSettings.set(ORDER_BY_FIELD, CommonUtils.join(orderByFields, PARAM_LIST_SEP_CHAR));
			displayUserSettings.set(SEARCH_FIELD_VALUES, searchFieldValues);
			displayUserSettings.set(FILTER_QUERY, filterQuery);
			displayUserSettings.set(BASE_FORM_DEFINITION, formDefinition);
			displayUserSettings.set(PINNED_COLUMN_DEFINITION, pinnedColumnDefinition);

			displayUserSettings.doInsert();
		} else {
			displayUserSettings.set(DISPLAY_NAME, displayName);
			displayUserSettings.set(GROUP_BY_FIELD, CommonUtils.join(groupByFields, PARAM_LIST_SEP_CHAR));
			displayUserSettings.set(ORDER_BY_FIELD, CommonUtils.join(orderByFields, PARAM_LIST_SEP_CHAR));
			displayUserSettings.set(SEARCH_FIELD_VALUES, searchFieldValues);
			displayUserSettings.set(FILTER_QUERY, filterQuery);
			displayUserSettings.set(BASE_FORM_DEFINITION, formDefinition);
			displayUserSettings.set(PINNED_COLUMN_DEFINITION, pinnedColumnDefinition);

			displayUserSettings.doUpdate();
		}
	}

	/**
	 * Lets queries add the favorites condition only when the entity metadata actually has the
	 * isFavorites column.
	 */
	public static Boolean hasFavoritesMetadata() {
		return CacheManager.getInstance().getEntityDescription("DisplayUserSettings").hasField(IS_FAVORITES);
	}

	/**
	 * A favoritesId of 0 selects the user's ordinary record for the display. Any other id loads
	 * that record and returns it only if its userId equals the given one, else null.
	 */
	private static EntityDTO getSettingsEntity(Integer displayId, Integer userId, Integer favoritesId) {
		if (favoritesId == 0) {
			String whereQuery = DisplayUserSettings.USER_SETTINGS_QUERY;
			if (DisplayUserSettings.hasFavoritesMetadata()) {
				// coalesce counts a null flag as not a favorite, so rows without a value still
				// match.
				whereQuery += " and coalesce(isFavorites, 0) <> 1";
			}
			return QueryUtils.select().from("DisplayUserSettings").where(whereQuery).bind("dsid", displayId)
					.bind("usrid", userId).getRecord();
		} else {
			EntityDTO favoritesRecord = QueryUtils.getRecordById("DisplayUserSettings", favoritesId);
			if (!CommonUtils.isEmpty(favoritesRecord)
					&& Objects.equals(favoritesRecord.getAsInteger(USER_ID), userId)) {
				return favoritesRecord;
			}
			return null;
		}
	}

	/**
	 * Builds "name=value;name2=value2" with values turned to text by CastUtils.getStringValue;
	 * pair order follows map iteration. A name or value containing ";" or "=" is split differently
	 * when read back.
	 */
	private static String searchFieldValuesToString(Map<String, Object> paramValues) {
		List<String> valueMapList = new ArrayList<String>();
		for (Map.Entry<String, Object> sfe : paramValues.entrySet()) {
			valueMapList.add(sfe.getKey() + PARAM_VALUE_SEP_CHAR + CastUtils.getStringValue(sfe.getValue()));
		}

		return StringUtils.join(valueMapList, PARAM_LIST_SEP_CHAR);
	}

	/**
	 * Splits on ";", trims each piece, ignores pieces without "=", and keeps only pairs that split
	 * into exactly two parts. E.g. " Status=open;a=b=c;x=" keeps Status (in system case) with
	 * "open", and logs "a=b=c" and "x=" as skipped, since a trailing empty value is dropped by
	 * split. Values stay strings.
	 */
	private static Map<String, Object> searchFieldString2Map(String paramValuesStr) {
		Map<String, Object> searchFieldValues = new HashMap<String, Object>();
		if (CommonUtils.isEmpty(paramValuesStr))
			return searchFieldValues;

		String paramPairList[] = paramValuesStr.split(";");

		for (String param : paramPairList) {
			param = CommonUtils.trim(param);
			if (!param.contains("="))
				continue;
			String paramPair[] = param.split("=");
			if (CommonUtils.size(paramPair) == 2) {
				String fieldName = CommonUtils.trim(paramPair[0]);
				String paramValue = paramPair[1];
				searchFieldValues.put(CommonUtils.toSystemCase(fieldName), paramValue);
			} else
				log.warn("Skip search field: " + param);
		}

		return searchFieldValues;
	}
	
	@Override
	public String toString() {
		return "DisplayUserSettings [displayUserSettingsId=" + displayUserSettingsId + ", displayId=" + displayId
				+ ", userId=" + userId + ", isFavorites=" + isFavorites + ", displayName=" + displayName
				+ ", baseFormDefinition=" + baseFormDefinition + ", orderByFields=" + orderByFields
				+ ", groupByFields=" + groupByFields + ", searchFieldValues=" + searchFieldValues + "]";
	}

	/**
	 * Shortcut for the current user's ordinary, non-favorites settings.
	 */
	public static Optional<DisplayUserSettings> getDisplayUserSettings(Integer displayId) {
		return getDisplayUserSettings(displayId, NO_FAVORITES_ID);
	}

	/**
	 * Empty when the context says to skip settings; otherwise Optional.of requires the cache to
	 * return a non-null instance.
	 */
	public static Optional<DisplayUserSettings> getDisplayUserSettings(Integer displayId, Integer favoritesId) {
		if (ContextUtils.getSkipDisplayUserSettings()) {
			return Optional.empty();
		}
		return Optional.of(CacheManager.getInstance().getDisplayUserSettings(displayId, ContextUtils.getCurrentUserId(), favoritesId));
	}

	/**
	 * Counts every row for the display and user, favorites included, since the favorites condition
	 * is not added here.
	 */
	public static boolean hasUserSeeings(Integer displayId, Integer userId) {
		return QueryUtils.select().from("DisplayUserSettings").where(USER_SETTINGS_QUERY).bind("dsid", displayId)
				.bind("usrid", userId).getCount() > 0;
	}

	public static boolean isSupportedViewType(ViewType viewType) {
		return ViewType.isListType(viewType);
	}

	public String getQueryFilterJson() {
		return filterJson;
	}
	
	/**
	 * Null when no filter JSON was stored for the record.
	 */
	public QueryFilter getQueryFilter() {
		return filter;
	}

	public List<String> getDisplayFields() {
		return displayFields;
	}
}

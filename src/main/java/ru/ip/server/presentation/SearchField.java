/*
 * Holds one search field of a display, loaded from a DisplaySearchField record either by id or
 * from a record the caller supplies. Both constructors go through setContents, which copies the
 * columns, normalizes the field name with toSystemCase, turns null flags into false and a missing
 * sort order into 1000. It also takes the field's data type from the cached field format. The
 * getters return these copied values, except getFieldFormat and getDefaultValue, which look up the
 * format or compute the default on each call.
 */
package ru.ip.server.presentation;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class SearchField {

	private static final Log log = Log.getLogger(SearchField.class.getName());

	/**
	 * Fallback sort order for fields whose record has no sortOrder value.
	 */
	public static final Integer DEFAULT_SORT_ORDER = 1000;

	private Integer searchFieldId;
	private Integer displayId;
	private String fieldName;
	private SystemDataType fieldType;
	private String displayName;
	private Integer fieldFormatId;
	private String defaultValue;
	private String defaultValueCalculation;
	
	private Boolean isArray;
	private Boolean isVisible;
	private Boolean isActive;
	private Boolean isReadOnly;
	private Boolean isRequired;
	private Integer sortOrder;
	private String shortName;

	/**
	 * Primitive, read with a false default, so it is never null.
	 */
	private boolean isRecalculatable;

	public static final String SEARCH_FIELD_PREFIX = "@";

	public Boolean isArray() {
		return CommonUtils.emptySub(isArray, false);
	}

	public Boolean isActive() {
		// Taken from the record's isActive without a false substitution, unlike the other flags.
		return isActive;
	}

	public Boolean isVisible() {
		return isVisible;
	}

	public Boolean isReadOnly() {
		return isReadOnly;
	}

	public Boolean isRequired() {
		return isRequired;
	}

	public Integer getSearchFieldId() {
		return searchFieldId;
	}

	public Integer getDisplayId() {
		return displayId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public SystemDataType getFieldType() {
		return fieldType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getShortName() {
		return shortName;
	}

	public Integer getFieldFormatId() {
		return fieldFormatId;
	}

	public FieldFormat getFieldFormat() {
		// Fetched from the cache on each call instead of being held, with fieldFormatId passed as
		// stored, null included.
		return CacheManager.getInstance().getFieldFormat(fieldFormatId);
	}

	/**
	 * Возвращает значение по умолчанию для данного поля поиска
	 */
	@Deprecated
	public Object getDefaultValue() {
		// Computes the default through DisplayDescriptionHelper; getPlainDefaultValue returns the
		// stored text unchanged.
		return DisplayDescriptionHelper.getSearchFieldDefaultValue(this);
	}
	
	public Integer getSortOrder() {
		return sortOrder;
	}

	public String getDefaultValueCalculation() {
		return defaultValueCalculation;
	}

	public String getPlainDefaultValue() {
		return defaultValue;
	}

	public SearchField(Integer searchFieldId) {
		EntityDTO searchFieldDTO = QueryUtils.getRecordById("DisplaySearchField", searchFieldId);
		setContents(searchFieldDTO);
	}

	public SearchField(EntityDTO searchFieldDTO) {
		setContents(searchFieldDTO);
	}
	
	private void setContents(EntityDTO searchFieldDTO) {
		this.searchFieldId = searchFieldDTO.getKeyValue();
		// The display id is read from the displaySettingsId column.
		this.displayId = searchFieldDTO.getAsInteger("displaySettingsId");
		// Normalized to system case so it matches search value keys built the same way in
		// DisplayUserSettings.
		this.fieldName = CommonUtils.toSystemCase(searchFieldDTO.getAsString("fieldName"));
		this.displayName = searchFieldDTO.getAsString("displayName");
		this.fieldFormatId = searchFieldDTO.getAsInteger("fieldFormatId");
		
		this.defaultValue = searchFieldDTO.getAsString("defaultValue");
		this.defaultValueCalculation = searchFieldDTO.getAsString("defaultValueCalculation");
		
		this.isActive = searchFieldDTO.isActive();
		
		this.isArray = searchFieldDTO.getAsBooleanNullSub("isArray", false);
		this.isVisible = searchFieldDTO.getAsBooleanNullSub("isVisible", false);
		this.isReadOnly = searchFieldDTO.getAsBooleanNullSub("isReadOnly", false);
		this.isRequired = searchFieldDTO.getAsBooleanNullSub("isRequired", false);
		this.sortOrder = CommonUtils.emptySub(searchFieldDTO.getAsInteger("sortOrder"),
				DEFAULT_SORT_ORDER);
		this.shortName = searchFieldDTO.getShortName();
		
		this.isRecalculatable = searchFieldDTO.getAsBooleanNullSub("isRecalculatable", false);
		
		// Without a format id, fieldType stays null and only a warning is logged.
		if (fieldFormatId != null) {
			FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
			this.fieldType = fFormat.getSystemDataType();
		} else {
			log.warn("fieldFormatId is " + "null for searchField " + this.searchFieldId);
		}
		
	}

	public boolean isRecalculatable() {
		return isRecalculatable;
	}
}

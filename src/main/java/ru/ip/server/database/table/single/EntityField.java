/*
 * Maps one row of system.ipentityfield: a single field of an entity type, with its SQL storage
 * location (table, column and batch), data type, display and search settings, and optional link or
 * calculation definitions. Hibernate fills the private fields directly because @Id sits on a
 * field, and the class exposes only getters, so other code can read instances but not change them.
 * Most boolean getters pass the stored flag to CommonUtils.nullSub together with a fixed per-flag
 * value. The format getters resolve their ids through the CacheManager singleton on every call
 * instead of holding a FieldFormat.
 */
package ru.ip.server.database.table.single;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;

/**
 * 
 * Описатель параметра (поля) таблицы
 * 
 */
@Entity
@Table(name = "ipentityfield", schema = "system")
public class EntityField implements Comparable<EntityField> {

	/**
	 * Hibernate generates this id when the record is first saved, so it stays null on a new
	 * instance until then; compareTo depends on it.
	 */
	@Id
	@GeneratedValue
	@Column(name = "ENTITYFIELD_ID")
	private Integer entityFieldId;

	/**
	 * Links the field to an EntityType; EntityType.fieldList is loaded by matching this column.
	 */
	@Column(name = "ENTITYTYPE_ID")
	private Integer entityTypeId;

	@Column(name = "FIELD_NAME")
	private String fieldName;

	@Column(name = "WORKSPACE_ID")
	private Integer workspaceId;

	@Column(name = "FIELD_TYPE")
	private String fieldType;

	@Column(name = "SQL_TABLE_NAME")
	private String sqlTableName;

	@Column(name = "SQL_FIELD_NAME")
	private String sqlFieldName;

	/**
	 * EntityType.getSqlTable takes a batch number and returns the attribute table for values above
	 * zero and the main table otherwise.
	 */
	@Column(name = "SQL_BATCH")
	private Integer sqlBatch;

	/**
	 * Every flag column in this class uses NumericBooleanType, so the value is stored as a number
	 * (0 or 1) and may be null in the row.
	 */
	@Column(name = "IS_ACTIVE")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isActive;

	@Column(name = "IS_AUDIT_ON")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isAuditOn;

	@Column(name = "IS_VISIBLE")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isVisible;

	@Column(name = "IS_READ_ONLY")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isReadOnly;

	@Column(name = "IS_SEARCHABLE")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isSearchable;

	@Column(name = "FIELD_FORMAT_ID")
	private Integer fieldFormatId;
	
	/**
	 * Optional; getSearchFieldFormatId pairs it with fieldFormatId through CommonUtils.nullSub.
	 */
	@Column(name = "SEARCH_FIELD_FORMAT_ID")
	private Integer searchFieldFormatId;

	@Column(name = "DISPLAY_NAME")
	private String displayName;

	@Column(name = "DEFAULT_GROUP")
	private String defaultGroup;

	@Column(name = "DEFAULT_VALUE")
	private String defaultValue;

	@Column(name = "IS_VIRTUAL")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isVirtual;

	@Column(name = "IS_REQUIRED")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isRequired;

	@Column(name = "IS_INDEXED")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isIndexed;

	@Column(name = "UNITOFMEASURE_ID")
	private Integer unitOfMeasureId;
	
	@Column(name = "IS_ARRAY")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isArray;
	
	@Column(name = "short_name")
	private String shortName;

	@Column(name = "TEXT_SEARCH_BOOST_FACTOR")
	private Double textSearchBoostFactor;
	
	@Column(name = "IS_IN_LIST")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isInList;

	@Column(name = "is_word_wrap_on")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isWordWrapOn;

	@Column(name = "link_definition")
	private String linkDefinition;

	@Column(name = "calculation_definition")
	private String calculationDefinition;

	@Column(name = "tooltip")
	private String tooltip;

	@Override
	public int compareTo(EntityField cef) {
		if (cef != null) {
			return entityFieldId.compareTo(cef.getEntityFieldId());
		}
		return 0;
	}
	
	public String getDefaultGroup() {
		return defaultGroup;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Integer getEntityFieldId() {
		return entityFieldId;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public Integer getFieldFormatId() {
		return fieldFormatId;
	}
	
	public Integer getSearchFieldFormatId() {
		return CommonUtils.nullSub(searchFieldFormatId, fieldFormatId);
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}
	
	/**
	 * The alias is built from fieldName through CommonUtils.toSystemCase, not from sqlFieldName,
	 * so renaming the SQL column leaves the alias unchanged.
	 */
	public String getSqlAlias() {
		return CommonUtils.toSystemCase(fieldName);
	}
	
	public Integer getSqlBatch() {
		return sqlBatch;
	}

	public String getSqlFieldName() {
		return sqlFieldName;
	}

	public String getSqlTableName() {
		return sqlTableName;
	}

	public SystemDataType getSystemDataType() {
		// The fieldType string is parsed again on every call; the entity caches nothing.
		return SystemDataType.fromString(fieldType);
	}

	public Integer getUnitOfMeasureId() {
		return unitOfMeasureId;
	}

	/**
	 * Active, visible and in-list pass true to nullSub with their stored flag, while the other
	 * flags pass false.
	 */
	public Boolean isActive() {
		return CommonUtils.nullSub(isActive, true);
	}

	public Boolean isArray() {
		return CommonUtils.nullSub(isArray, false);
	}

	public Boolean isAuditOn() {
		return CommonUtils.nullSub(isAuditOn, false);
	}

	public Boolean isIndexed() {
		return CommonUtils.nullSub(isIndexed, false);
	}

	public Boolean isReadOnly() {
		return CommonUtils.nullSub(isReadOnly, false);
	}

	public Boolean isRequired() {
		return CommonUtils.nullSub(isRequired, false);
	}

	public Boolean isSearchable() {
		return CommonUtils.nullSub(isSearchable, false);
	}

	public Boolean isVirtual() {
		return CommonUtils.nullSub(isVirtual, false);
	}

	public Boolean isVisible() {
		return CommonUtils.nullSub(isVisible, true);
	}
	
	/**
	 * A field is direct only when isVirtual() and isArray() both return false; for example, an
	 * array field that is not virtual gives false.
	 */
	public Boolean isDirect() {
		return !isVirtual() && !isArray();
	}

	public Integer getWorkspaceId() {
		return workspaceId;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public Double getTextSearchBoostFactor() {
		// Boost weight for text search, passed to nullSub together with 1.0.
		return CommonUtils.nullSub(textSearchBoostFactor, 1.0);
	}

	public Boolean isInList() {
		return CommonUtils.nullSub(isInList, true);
	}

	public Boolean isWordWrapOn() {
		return CommonUtils.nullSub(isWordWrapOn, false);
	}

	public Boolean isLinkedField() {
		// Only null or an empty string counts as no link; a value made only of spaces still marks
		// the field as linked, because isEmpty does not trim.
		return linkDefinition != null && !linkDefinition.isEmpty();
	}
	
	public String getLinkDefinition() {
		return linkDefinition;
	}

	public Boolean isCalculatedField() {
		// Follows the same rule as isLinkedField: any non-empty definition, whitespace included,
		// makes the field calculated.
		return calculationDefinition != null && !calculationDefinition.isEmpty();
	}
	
	public String getCalculationDefinition() {
		return calculationDefinition;
	}

	public FieldFormat getFieldFormat() {
		// Looks the format up by fieldFormatId in the CacheManager singleton on each call; the
		// entity keeps no reference to the result.
		return CacheManager.getInstance().getFieldFormat(fieldFormatId);
	}

	/**
	 * Uses the same fallback as getSearchFieldFormatId, so it matches the format that id names.
	 */
	public FieldFormat getSearchFieldFormat() {
		return CacheManager.getInstance().getFieldFormat(getSearchFieldFormatId());
	}

	public String getTooltip() {
		return tooltip;
	}

	@Override
	public String toString() {
		// Prints only the identifying columns; EntityType.toString includes this text for every
		// field in its set.
		return "[entityFieldId=" + entityFieldId + ", entityTypeId=" + entityTypeId + ", fieldName=" + fieldName + ", fieldType=" + fieldType + "]";
	}
	
}

/*
 * Maps one row of system.ipentitytype: an entity's physical storage (main and attribute SQL
 * tables, primary-key field), display names, data-source settings, per-type field counts and
 * workflow options. Hibernate fills the fields directly and loads the related EntityField rows
 * eagerly into fieldList whenever a type is loaded. Every boolean getter passes its stored flag
 * with false to CommonUtils.nullSub. The other getters return columns as stored, so counts and
 * strings can be null. getSqlTable chooses the SQL table for a batch number, and setFieldList is
 * the only mutator.
 */
package ru.ip.server.database.table.single;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import ru.ip.server.utils.CommonUtils;

/**
 * Описатель таблицы, которая соответствует сущности
 * 
 */
@Entity
@Table(name = "ipentitytype", schema = "system")
public class EntityType {

	/**
	 * Generated on the first save; EntityField rows hold this value in ENTITYTYPE_ID to belong to
	 * this type.
	 */
	@Id
	@GeneratedValue
	@Column(name = "ENTITYTYPE_ID")
	private Integer entityTypeId;

	@Column(name = "TABLE_NAME")
	private String tableName;

	@Column(name = "PK_FIELD_NAME")
	private String pkFieldName;
	
	/**
	 * Eager one-to-many over EntityField.entityTypeId, so all fields load together with the type.
	 * EntityField overrides neither equals nor hashCode, so this HashSet keeps instances by
	 * identity, and its iteration order does not follow compareTo; sort a copy when order matters.
	 */
	@OneToMany(mappedBy="entityTypeId", fetch=FetchType.EAGER)
	private Set<EntityField> fieldList = new HashSet<EntityField>();
	
	@Column(name = "IS_ABSTRACT")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isAbstract;
	
	@Column(name = "IS_ACTIVE")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isActive;

	@Column(name = "IS_AUDIT_ON")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isAuditOn;

	/**
	 * getSqlTable returns this table for batch numbers of zero or less, and sqlTableAttr for
	 * anything above zero.
	 */
	@Column(name = "SQL_TABLE_MAIN")
	private String sqlTableMain;

	@Column(name = "SQL_TABLE_ATTR")
	private String sqlTableAttr;

	@Column(name = "DISPLAY_NAME")
	private String displayName;
	
	@Column(name = "SHORT_NAME")
	private String shortName;
	
	@Column(name = "BASE_ENTITYTYPE_ID")
	private Integer baseEntityTypeId;

	/**
	 * The FCOUNT_* columns are returned as stored, with no fallback, so each count getter can
	 * return null.
	 */
	@Column(name = "FCOUNT_INTEGER")
	private Integer fieldCountInteger;

	@Column(name = "FCOUNT_DOUBLE")
	private Integer fieldCountDouble;

	@Column(name = "FCOUNT_BOOLEAN")
	private Integer fieldCountBoolean;

	@Column(name = "FCOUNT_STRING")
	private Integer fieldCountString;

	@Column(name = "FCOUNT_TEXT")
	private Integer fieldCountText;

	@Column(name = "FCOUNT_DATETIME")
	private Integer fieldCountDateTime;

	@Column(name = "FCOUNT_DATE")
	private Integer fieldCountDate;

	@Column(name = "FCOUNT_TIME")
	private Integer fieldCountTime;
	
	/**
	 * Unlike the other flags, this column has no NumericBooleanType mapping, so Hibernate applies
	 * its default Boolean mapping.
	 */
	@Column(name = "IS_TEXT_SEARCH_ON")
	private Boolean isTextSearchOn;
	
	@Column(name = "WORKSPACE_ID")
	private Integer workspaceId;
	
	@Column(name = "ACTIVE_CONDITION")
	private String activeCondition;
	
	@Column(name = "DS_TYPE")
	private String dsType;
	
	@Column(name = "SQL_QUERY")
	private String sqlQuery;
	
	@Column(name = "LIST_DISPLAY_CALCULATION")
	private String listDisplayCalculation;

	@Column(name = "DETAILS_DISPLAY_CALCULATION")
	private String detailsDisplayCalculation;
	
	@Column(name = "IS_WORKFLOW_ON")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isWorkflowOn;
	
	@Column(name = "WORKFLOW_CALCULATION_TYPE")
	private String workflowCalculationType;
	
	@Column(name = "DEFAULT_WORKFLOW")
	private String defaultWorkflow;
	
	@Column(name = "WORKFLOW_CALCULATION")
	private String workflowCalculation;
	
	@Column(name = "DELETE_STRATEGY")
	private String deleteStrategy;
	
	public String getActiveCondition() {
		return activeCondition;
	}

	public String getTableName() {
		return tableName;
	}

	public String getPkFieldName() {
		return pkFieldName;
	}

	public Boolean getIsAbstract() {
		return CommonUtils.nullSub(isAbstract, false);
	}

	/**
	 * EntityField.isActive pairs its flag with true, but this getter pairs it with false.
	 */
	public Boolean getIsActive() {
		return CommonUtils.nullSub(isActive, false);
	}

	public Boolean getIsAuditOn() {
		return CommonUtils.nullSub(isAuditOn, false);
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	/**
	 * Returns the live set, not a copy, so changes made through it change the entity's own
	 * collection.
	 */
	public Set<EntityField> getFieldList() {
		return fieldList;
	}

	public void setFieldList(Set<EntityField> fieldList) {
		// Stores the caller's set reference itself, so later changes to that set show up in the
		// entity.
		this.fieldList = fieldList;
	}

	public String getSqlTableMain() {
		return sqlTableMain;
	}
	
	public String getSqlTableAttr() {
		return sqlTableAttr;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public Integer getBaseEntityTypeId() {
		return baseEntityTypeId;
	}
	
	public Integer getFieldCountInteger() {
		return fieldCountInteger;
	}

	public Integer getFieldCountDouble() {
		return fieldCountDouble;
	}

	public Integer getFieldCountBoolean() {
		return fieldCountBoolean;
	}

	public Integer getFieldCountString() {
		return fieldCountString;
	}

	public Integer getFieldCountText() {
		return fieldCountText;
	}

	public Integer getFieldCountDateTime() {
		return fieldCountDateTime;
	}

	public Integer getFieldCountDate() {
		return fieldCountDate;
	}

	public Integer getFieldCountTime() {
		return fieldCountTime;
	}
	
	public Integer getWorkspaceId() {
		return workspaceId;
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * A batch above zero selects sqlTableAttr, and zero or a negative number selects sqlTableMain;
	 * for example, 0 gives the main table, while 1 or 3 give the attribute table. A null
	 * batchNumber throws NullPointerException when it is unboxed for the comparison.
	 */
	public String getSqlTable(Integer batchNumber) {
		if (batchNumber > 0)
			return sqlTableAttr;
		return sqlTableMain;
	}
	
	public Boolean isTextSearchOn() {
		return CommonUtils.nullSub(isTextSearchOn, false);
	}

	public String getDsType() {
		return dsType;
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public String getListDisplayCalculation() {
		return listDisplayCalculation;
	}

	public String getDetailsDisplayCalculation() {
		return detailsDisplayCalculation;
	}

	public Boolean getIsWorkflowOn() {
		return CommonUtils.nullSub(isWorkflowOn, false);
	}

	public String getWorkflowCalculationType() {
		return workflowCalculationType;
	}

	public String getDefaultWorkflow() {
		return defaultWorkflow;
	}

	public String getWorkflowCalculation() {
		return workflowCalculation;
	}

	public String getDeleteStrategy() {
		return deleteStrategy;
	}

	@Override
	public String toString() {
		// Includes fieldList, so each EntityField's short toString is printed; it shows the raw
		// stored flags, not the getter fallbacks.
		return "EntityType{" +
				"entityTypeId=" + entityTypeId +
				", tableName='" + tableName + '\'' +
				", pkFieldName='" + pkFieldName + '\'' +
				", fieldList=" + fieldList +
				", isAbstract=" + isAbstract +
				", isActive=" + isActive +
				", isAuditOn=" + isAuditOn +
				", sqlTableMain='" + sqlTableMain + '\'' +
				", sqlTableAttr='" + sqlTableAttr + '\'' +
				", displayName='" + displayName + '\'' +
				", shortName='" + shortName + '\'' +
				", baseEntityTypeId=" + baseEntityTypeId +
				", fieldCountInteger=" + fieldCountInteger +
				", fieldCountDouble=" + fieldCountDouble +
				", fieldCountBoolean=" + fieldCountBoolean +
				", fieldCountString=" + fieldCountString +
				", fieldCountText=" + fieldCountText +
				", fieldCountDateTime=" + fieldCountDateTime +
				", fieldCountDate=" + fieldCountDate +
				", fieldCountTime=" + fieldCountTime +
				", isTextSearchOn=" + isTextSearchOn +
				", workspaceId=" + workspaceId +
				", activeCondition='" + activeCondition + '\'' +
				", dsType='" + dsType + '\'' +
				", sqlQuery='" + sqlQuery + '\'' +
				", listDisplayCalculation='" + listDisplayCalculation + '\'' +
				", detailsDisplayCalculation='" + detailsDisplayCalculation + '\'' +
				", isWorkflowOn=" + isWorkflowOn +
				", workflowCalculationType='" + workflowCalculationType + '\'' +
				", defaultWorkflow='" + defaultWorkflow + '\'' +
				", workflowCalculation='" + workflowCalculation + '\'' +
				", deleteStrategy='" + deleteStrategy + '\'' +
				'}';
	}

}

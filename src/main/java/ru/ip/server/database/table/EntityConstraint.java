/*
 * Loads one table constraint record and its ordered field list from the database, then derives its
 * index name and its short and display descriptions. Both constructors funnel into setContents,
 * which resolves the entity description through the CacheManager singleton and runs a separate
 * query for the field entries. Table names, display names and field lookups all go through that
 * cached entity description.
 */
package ru.ip.server.database.table;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityConstraint {

	/**
	 * Group 2 captures the entity type id and group 3 the constraint id of names built with
	 * INDEX_NAME_FORMAT.
	 */
	public static final Pattern INDEX_NAME_REGEX_PATTERN = Pattern.compile("(idx_et([0-9]+)_ec([0-9]+))");

	public static final String INDEX_NAME_FORMAT = "idx_et%d_ec%d";

	private Integer entityConstraintId;
	private EntityDescription eDescriptoin;
	private Boolean isActive;
	private ConstraintType constraintType;
	private List<String> fieldNames;
	private Boolean forReconsiliation;
	private Integer workspaceId;


	public EntityConstraint(Integer entityConstraintId) {
		setContents(QueryUtils.getRecordById(EntityNameConstants.ENTITYCONSTRAINT, entityConstraintId));
	}

	public EntityConstraint(EntityDTO entityConstraintDTO) {
		setContents(entityConstraintDTO);
	}

	private void setContents(EntityDTO entityConstraintDTO) {
		// An empty record is rejected here, before any field is read.
		if (CommonUtils.isEmpty(entityConstraintDTO)) {
			throw new IllegalArgumentException("entityConstraintDTO is null");
		}

		this.entityConstraintId = entityConstraintDTO.getKeyValue();
		this.eDescriptoin = CacheManager.getInstance().getEntityDescription(entityConstraintDTO.getAsInteger("entityTypeId"));
		this.constraintType = ConstraintType.fromString(entityConstraintDTO.getAsString("constraintType"));
		this.isActive = entityConstraintDTO.isActive();
		// Read with false passed as the fallback for a missing value.
		this.forReconsiliation = entityConstraintDTO.getAsBooleanNullSub("ISRECONSILIATIONUNIQUECONSTRAINT", false);
		// Only active entries are taken, in sortOrder order, which is the order every derived name
		// below lists the fields in.
		this.fieldNames = QueryUtils.select("fieldName").from(EntityNameConstants.ENTITYCONSTRAINTENTRY)
				.where("entityConstraintId=:_ec_id and isActive=1")
				.bind("_ec_id", this.entityConstraintId).orderBy("sortOrder")
				.getStringList();
		this.workspaceId = entityConstraintDTO.getAsInteger("workspaceId");
	}

	public Integer getEntityConstraintId() {
		return entityConstraintId;
	}

	public Integer getEntityTypeId() {
		return eDescriptoin.getEntityTypeId();
	}

	public Integer getWorkspaceId() {
		return workspaceId;
	}

	public String getTableName() {
		return eDescriptoin.getTableName();
	}

	public String getSqlTableName() {
		return eDescriptoin.getSqlTableMain();
	}

	public ConstraintType getConstraintType() {
		return constraintType;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public Integer getFieldCount() {
		return this.fieldNames.size();
	}

	public String getIndexName() {
		// Entity type 12 and constraint 7 give "idx_et12_ec7" before the case conversion.
		return CommonUtils.toSystemCase(String.format(INDEX_NAME_FORMAT, getEntityTypeId(), entityConstraintId));
	}

	public Boolean isActive() {
		return isActive;
	}

	public String getShortName() {
		// Table "orders", UNIQUE on code and region gives "orders:UNIQUE:code+region".
		return getTableName() + ":" + constraintType.getName() + ":" + StringUtils.join(fieldNames, "+");
	}

	public Boolean forReconsiliation() {
		// True only for a UNIQUE constraint whose reconciliation flag is set.
		return forReconsiliation && this.constraintType == ConstraintType.UNIQUE;
	}

	/**
	 * Uses each field's display name, falling back to the raw name when the entity description has
	 * no such field; one field gets the single-field wording, several get the combination wording
	 * joined inside quotes.
	 */
	public String getDisplayDescription() {
		StringBuilder sb = new StringBuilder();

		List<String> displayNames = this.fieldNames.stream()
				.map(fieldName -> Optional.ofNullable(this.eDescriptoin.getEntityField(fieldName))
						.map(EntityField::getDisplayName)
						.orElse(fieldName))
				.collect(Collectors.toList());

		if (displayNames.size() == 1) {
			sb.append("Значение поля '").append(displayNames.get(0)).append("' должно быть уникальным ");
		} else {
			sb.append("Комбинация значения полей '").append(CommonUtils.join(displayNames, "', '")).append("' должна быть уникальной ");
		}

		sb.append(" для таблицы '").append(this.eDescriptoin.getDisplayName()).append("'");
		return sb.toString();
	}

	@Override
	public String toString() {
		// Rebuilds the index name and short definition on each call, so it needs a loaded entity
		// description.
		return "EntityConstraint [entityConstraintId=" + entityConstraintId + ", indexName=" + getIndexName() + ", indexDef=" + EntityConstraintUtils.getConstraintShortName(this.eDescriptoin.getShortName(), constraintType, this.fieldNames) + ", workspaceId=" + workspaceId + "]";
	}

}

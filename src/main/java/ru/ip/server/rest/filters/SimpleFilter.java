/*
 * A single-field condition made of a field name, that field's system data type, an operator and a
 * value, rendered into SQL by the operator. Constructors that receive contents go through
 * setContents, which asks the operator to validate the value against the data type, so a bad
 * combination fails at construction. toQueryPart inlines the value into SQL text, while
 * toWherePart emits a named binding instead.
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class SimpleFilter implements QueryFilter {
	@JsonProperty("field")
	private String field;
	@JsonProperty("systemDataType")
	private SystemDataType systemDataType;
	@JsonProperty("operator")
	private SimpleOperator operator;
	@JsonProperty("value")
	private Object value;

	public SimpleFilter() {

	}

	/**
	 * Resolves the field through the CacheManager's description for the table; the next two
	 * constructors do the same by entity type id or with a given description.
	 */
	public SimpleFilter(String tableName, String fieldName, SimpleOperator operator, Object value) {
		EntityDescription dsDescription = CacheManager.getInstance().getEntityDescription(tableName);
		setContents(dsDescription.getEntityField(fieldName), operator, value);
	}

	public SimpleFilter(Integer entityTypeId, String fieldName, SimpleOperator operator, Object value) {
		EntityDescription dsDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		setContents(dsDescription.getEntityField(fieldName), operator, value);
	}

	public SimpleFilter(EntityDescription dsDescription, String fieldName, SimpleOperator operator, Object value) {
		setContents(dsDescription.getEntityField(fieldName), operator, value);
	}

	public SimpleFilter(EntityField eField, SimpleOperator operator, Object value) {
		setContents(eField, operator, value);
	}

	/**
	 * Parses the JSON into a temporary instance and runs its contents through setContents again,
	 * so they are validated; an empty string leaves all fields null.
	 */
	public SimpleFilter(String jsonString) throws IOException {
		if (!CommonUtils.isEmpty(jsonString)) {
			ObjectMapper mapper = new ObjectMapper();
			SimpleFilter sf = mapper.readValue(jsonString, SimpleFilter.class);
			this.setContents(sf.field, sf.systemDataType, sf.operator, sf.value);
		}
	}

	private void setContents(EntityField eField, SimpleOperator operator, Object value) {
		this.setContents(eField.getFieldName(), eField.getSystemDataType(), operator, value);
	}

	private void setContents(String fieldName, SystemDataType systemDataType, SimpleOperator operator, Object value) {
		this.field = fieldName;
		this.systemDataType = systemDataType;
		this.operator = operator;
		this.value = value;
		validate();
	}

	/**
	 * A value that CommonUtils.isEmpty treats as empty becomes a null or empty test; NEQ,
	 * ISNOTNULL and NOT_NULL pick the negated form. For STRING and TEXT, a null value checks both
	 * cases: NEQ on NAME gives "(NAME is not null  OR NAME <> '')". A non-null empty value checks
	 * only ''. Other types test only for null.
	 */
	public String toQueryPart() {
		if (CommonUtils.isEmpty(value)) {
			boolean negated = operator == SimpleOperator.NEQ || operator == SimpleOperator.ISNOTNULL
					|| operator == SimpleOperator.NOT_NULL;
			String nullCondition = negated ? " is not null " : " is null ";
			if (Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(systemDataType)) {
				String emptyCondition = negated ? " <> ''" : " = ''";
				return (this.value == null)
						? "(" + this.field + nullCondition + " OR " + this.field + emptyCondition + ")"
						: this.field + emptyCondition;
			} else {
				return this.field + nullCondition;
			}
		}

		return this.field + operator.getRightPart(value, systemDataType);
	}

	public QueryWherePart toWherePart() {
		// A null value has no binding, so only the operator's SQL text is kept.
		if (this.value == null) {
			Pair<String, Object> queryPart = operator.getRightPartWithBinding(null, null, systemDataType);
			return new QueryWherePart(field + queryPart.getLeft());
		} else {
			// The binding name joins the field name with the absolute hash of the value: field AGE
			// with Integer 30 gives "_AGE_30". Equal values on the same field therefore share one
			// name.
			String bindingName = "_" + this.field + "_" + Math.abs(this.value.hashCode());
			Pair<String, Object> queryPart = operator.getRightPartWithBinding(bindingName, value, systemDataType);
			return new QueryWherePart(field + queryPart.getLeft(), bindingName, queryPart.getRight());
		}
	}

	@Override
	public String toJson() throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		// Numbers are written as JSON strings, so a value of 5 is serialized as "5".
		mapper.configure(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS, true);
		return mapper.writeValueAsString(this);
	}

	@Override
	public Map<String, Set<String>> extractFieldValues() {
		Map<String, Set<String>> map = new HashMap<>();
		boolean isValueFilter = this.operator != SimpleOperator.ISNULL && this.operator != SimpleOperator.ISNOTNULL;
		if (isValueFilter && this.value != null) {
			Set<String> sSet = new HashSet<>();
			String sValue = CastUtils.getStringValue(this.value);
			if (!SimpleOperator.ISNULL.getName().equalsIgnoreCase(sValue) && !SimpleOperator.ISNOTNULL.getName().equalsIgnoreCase(sValue)) {
				sSet.add(sValue);
				map.put(this.field, sSet);
			}
		}
		return map;
	}

	private void validate() {
		this.operator.validateParameters(value, systemDataType);
	}

	@Override
	public String toString() {
		return "SimpleFilter [field=" + field + ", systemDataType=" + systemDataType + ", operator=" + operator
				+ ", value=" + value + "]";
	}
}

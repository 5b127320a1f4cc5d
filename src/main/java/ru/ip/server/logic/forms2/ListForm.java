/*
 * Keeps a list display's column layout as a map from field name to a property map (order, width,
 * hidden, styleName and sometimes label), read from and written to a {"columns": ...} JSON object
 * through Jackson. Columns come from JSON, from a plain list of names, or from an entity type's
 * ENTITYFIELD records through resetFields, which fills an empty map and then shares out percentage
 * widths so a displayName column gets a larger share. refreshFields, removeBrokenFields,
 * replaceField and convertFieldNamesToLowerCase rewrite the map, and the take methods read names
 * back sorted by order. Only addField and resetFields create the map when it is null; the other
 * methods need it set.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class ListForm implements DisplayFormInterface {
	private static final Log log = Log.getLogger(ListForm.class.getName());
	public static final String PROPERTY_HIDDEN = "hidden";
	public static final String PROPERTY_ORDER = "order";
	public static final String PROPERTY_WIDTH = "width";
	public static final String PROPERTY_LABEL = "label";
	public static final String PROPERTY_STYLE_NAME = "styleName";
	/**
	 * Appended to every ENTITYFIELD query in resetFields, so these bookkeeping fields never become
	 * columns.
	 */
	public static final String BASE_CONDITION_LIST = "not fieldName in ('isActive', 'createdById', 'updatedById', 'createdTime', 'updatedTime')";

	/**
	 * normalizeFieldWidth writes widths above this as percent and replaces all others with
	 * MIN_COL_WIDTH_PIXELS.
	 */
	private static final Integer MIN_COL_WIDTH_PERCENT = 10;
	private static final Integer MIN_COL_WIDTH_PIXELS = 150;
	
	/**
	 * Jackson fills this through the no-argument constructor when the JSON constructor parses, and
	 * writes it back under the same key in toJson.
	 */
	@JsonProperty("columns")
	private Map<String, Map<String, Object>> columns;
	
	public ListForm() {
		
	}
	
	/**
	 * Parses into a temporary ListForm and takes its map; a null or empty string gives an empty
	 * ordered map, and any parse failure is rethrown as ServerException.
	 */
	public ListForm(String jsonString) {
		if (!CommonUtils.isEmpty(jsonString)) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				ListForm lfd = mapper.readValue(jsonString, ListForm.class);
				columns = lfd.getColumns();
			} catch (Exception e) {
				throw new ServerException("Failed to parse json", e);
			}
		} else {
			columns = new LinkedHashMap<>();
		}
	}
	
	public ListForm(Integer entityTypeId) {
		resetFields(entityTypeId);
	}
	
	public ListForm(List<String> plainFieldNames) {
		columns = new LinkedHashMap<>();
		// columns.size() + 1 is read before each put, so orders run 1, 2, 3; a repeated name
		// replaces its entry, so ["a","b","a"] ends with b=2 and a=3.
		plainFieldNames.forEach(fieldName -> columns.put(fieldName, getFieldProperties(fieldName, columns.size() + 1, null)));
	}
	
	@Override
	public void refreshFields(Integer entityTypeId) {
		// Collectors.toMap throws IllegalStateException if two records share a fieldName.
		List<EntityDTO> entityFields = QueryUtils.getRecordList("ENTITYFIELD", "entityTypeId = " + entityTypeId);
		Map<String, EntityDTO> nameToDtoFieldMap = entityFields.stream()
				.collect(Collectors.toMap(entity -> entity.getAsString("fieldName"), Function.identity()));
		
		// Only columns whose field still exists are copied, and no new fields are added; being a
		// HashMap, this map keeps no insertion order, so later ordering rests on the order
		// property.
		Map<String, Map<String, Object>> newColumns = new HashMap<>();
		
		nameToDtoFieldMap.forEach((k, v) -> {
			if (columns.containsKey(k)) { // if was field
				if (columns.get(k).containsKey(PROPERTY_HIDDEN) && !CastUtils.getBooleanValue(columns.get(k).get(PROPERTY_HIDDEN))) {
					
					// if field was hidden, retain its hidden value
					// otherwise, if field was not hidden, 
					// then check active or isInList,
					// if one of values is changed, then field changed to invisible
					Boolean isActive = v.getAsBooleanNullSub(FieldNameConstants.IS_ACTIVE, false),
							isInList = v.getAsBooleanNullSub("isInList", false);
					columns.get(k).put(PROPERTY_HIDDEN, !(isActive && isInList));
				}
				newColumns.put(k, columns.get(k));
			}
		});
		columns = newColumns;
	}
	
	/**
	 * Returns 0 for an empty list or when no record's fieldName equals displayName ignoring case;
	 * otherwise it uses the count-based table below.
	 */
	private double calcDisplayNameColumnWidth(List<EntityDTO> entityFieldList) {
		int fieldCount = entityFieldList.size();
		if (fieldCount < 1) {
			return 0;
		}

		boolean hasDisplayName = false;
		for (EntityDTO eField : entityFieldList) {
			if ("displayName".equalsIgnoreCase(eField.getAsString("fieldName"))) {
				hasDisplayName = true;
				break;
			}

		}

		if (!hasDisplayName) {
			return 0;
		}

		return calcDisplayNameColumnWidth(Integer.valueOf(fieldCount));

	}

	/**
	 * Maps the column count to a displayName width in percent: 1→100, 2→80, 3→60, 4→40, 5→30,
	 * 6→20, and any other count, including 7 or more, gets 15.
	 */
	private double calcDisplayNameColumnWidth(Integer fieldCount) {
		double dNameWidth = 15;

		if (fieldCount.intValue() == 1) {
			dNameWidth = 100;
		} else if (fieldCount.intValue() == 2) {
			dNameWidth = 80;
		} else if (fieldCount.intValue() == 3) {
			dNameWidth = 60;
		} else if (fieldCount.intValue() == 4) {
			dNameWidth = 40;
		} else if (fieldCount.intValue() == 5) {
			dNameWidth = 30;
		} else if (fieldCount.intValue() == 6) {
			dNameWidth = 20;
		}

		return dNameWidth;
	}

	/**
	 * Splits whatever the displayName column leaves evenly among the other columns, truncating: 4
	 * columns with 40 gives (100-40)/3 = 20; with no displayName width, 8 columns give 100/8 = 12.
	 */
	private int calcColumnWith(Integer fieldCount, Double dNameWidth) {

		Double startWidth = 100d;
		int width = 0;
		if (dNameWidth != null && dNameWidth > 0 && fieldCount > 1) {
			width = (int) ((startWidth - dNameWidth) / (fieldCount - 1));
		} else {
			width = (int) (startWidth / fieldCount);

		}

		return width;
	}
	
	public Map<String, Map<String, Object>> getColumns() {
		return columns;
	}
	
	@Override
	public String toJson() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(this);
		} catch (Exception e) {
			throw new ServerException("Failed to generate Json", e);
		}
	}
	
	@Override
	public void addField(EntityDTO eField) {
		if (columns == null) {
			columns = new LinkedHashMap<>();
		}
		
		Boolean isActive = CommonUtils.nullSub(eField.getAsBoolean("isActive"), false),
				isVisible = CommonUtils.nullSub(eField.getAsBoolean("isVisible"), false),
				isVirtual = CommonUtils.nullSub(eField.getAsBoolean("isVirtual"), false);
		if (isActive && isVisible && !isVirtual) {
			columns.put(eField.getAsString("fieldName"), getFieldProperties(columns.size() + 1, null));
		}
	}
	
	/**
	 * 20 gives "20%", while 10 or null gives "150px".
	 */
	private static String normalizeFieldWidth(Integer width) {
		if (width != null && width > MIN_COL_WIDTH_PERCENT) {
			return width + "%";
		}
		
		return MIN_COL_WIDTH_PIXELS + "px";
	}
	
	@Override
	public Boolean hasField(String fieldName) {
		return columns.containsKey(fieldName);
	}
	
	@Override
	public void removeField(String fieldName) {
		columns.remove(fieldName);
	}
	
	/**
	 * Keeps, in their current order, only the columns whose name exactly matches (case-sensitive)
	 * some record's fieldName, and logs each dropped column at trace level.
	 */
	public void removeBrokenFields(List<EntityDTO> normalFields) {
		List<String> normalFieldNames = new ArrayList<>();
		
		for (EntityDTO eField : normalFields) {
			normalFieldNames.add(eField.getAsString("fieldName"));
		}
		
		Map<String, Map<String, Object>> newColumns = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, Object>> columnDefinition : columns.entrySet()) {
			String fieldName = columnDefinition.getKey();
			if (!normalFieldNames.contains(fieldName)) {
				log.trace("Removing column '" + fieldName + "'. Cause: not found in normalFieldNames: " + normalFieldNames + ".");
				continue;
			}
			
			newColumns.put(columnDefinition.getKey(), columnDefinition.getValue());
		}
		
		columns = newColumns;
	}
	
	/**
	 * The properties move to the new key, which goes to the end of the map's insertion order while
	 * its order property stays as it was; an existing entry under toFieldName is overwritten.
	 */
	public void replaceField(String fromFieldName, String toFieldName) {
		if (columns.containsKey(fromFieldName)) {
			Map<String, Object> colProperties = columns.get(fromFieldName);
			columns.put(toFieldName, colProperties);
			removeField(fromFieldName);
		}
	}
	
	private Map<String, Object> getFieldProperties(Integer order, Integer colWidth) {
		Map<String, Object> colProperties = new LinkedHashMap<>();
		colProperties.put(PROPERTY_ORDER, order);
		colProperties.put(PROPERTY_WIDTH, normalizeFieldWidth(colWidth));
		colProperties.put(PROPERTY_HIDDEN, false);
		colProperties.put(PROPERTY_STYLE_NAME, "");
		return colProperties;
	}
	
	private Map<String, Object> getFieldProperties(String label, Integer order, Integer colWidth) {
		Map<String, Object> colProperties = new LinkedHashMap<>();
		colProperties.put(PROPERTY_LABEL, label);
		colProperties.put(PROPERTY_ORDER, order);
		colProperties.put(PROPERTY_WIDTH, normalizeFieldWidth(colWidth));
		colProperties.put(PROPERTY_HIDDEN, false);
		colProperties.put(PROPERTY_STYLE_NAME, "");
		return colProperties;
	}
	
	/**
	 * Keys that differ only in case collapse into one entry, and the later one in iteration order
	 * wins.
	 */
	public void convertFieldNamesToLowerCase() {
		Map<String, Map<String, Object>> lowerFieldList = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, Object>> fieldEntry : columns.entrySet()) {
			lowerFieldList.put(fieldEntry.getKey().toLowerCase(), fieldEntry.getValue());
		}
		columns = lowerFieldList;
	}
	
	@Override
	public void resetFields(Integer entityTypeId) {
		if (columns == null) {
			columns = new LinkedHashMap<>();
		}

		boolean isFullReset = columns.isEmpty();
		String eFieldQuery = "entityTypeId=" + entityTypeId + " and " + BASE_CONDITION_LIST;
		if (isFullReset) {
			eFieldQuery += " and not " + SQLUtils.in("fieldType", Arrays.asList(SystemDataType.BOOLEAN.getDataType(), SystemDataType.DOUBLE.getDataType(), SystemDataType.TEXT.getDataType(), SystemDataType.DATETIME.getDataType()), String.class);
		}

		List<EntityDTO> eFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(eFieldQuery).getRecordList();
		
		for (EntityDTO eField : eFieldList) {
			// isArray is checked here because addField itself does not filter array fields.
			if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false) && !eField.getAsBooleanNullSub("isVirtual", false) && !eField.getAsBooleanNullSub("isArray", false)) {
				if (isFullReset) {
					addField(eField);
				}
			} else {
				removeField(eField.getAsString("fieldName"));
			}
		}
		if (isFullReset) {
			normalizeColumnsWidth();
		}
	}


	/**
	 * Example: 5 columns including displayName give 30 to it and (100-30)/4 = 17 to the rest,
	 * written as "30%" and "17%"; 10 columns without it give 100/10 = 10, which is not above 10,
	 * so all become "150px".
	 */
	private void normalizeColumnsWidth() {
		Integer colSize = CommonUtils.size(columns);
		if (colSize == 0) {
			return;
		}
		
		double dnColWidth = 0;
		boolean hasDNField = columns.containsKey(CommonUtils.toSystemCase("displayname"));
		if (hasDNField) {
			dnColWidth = calcDisplayNameColumnWidth(colSize);
		}
		
		int dfColWidth = calcColumnWith(colSize, dnColWidth);
		for (Map.Entry<String, Map<String, Object>> colEntry : columns.entrySet()) {
			
			// Any key equal to displayname ignoring case takes dnColWidth; if the containsKey
			// check above did not find it, dnColWidth is 0 and the width becomes "150px".
			if ("displayname".equalsIgnoreCase(colEntry.getKey())) {
				colEntry.getValue().put(PROPERTY_WIDTH, normalizeFieldWidth((int) dnColWidth));
			} else {
				colEntry.getValue().put(PROPERTY_WIDTH, normalizeFieldWidth(dfColWidth));
			}
		}
	}

	public List<String> takeColumnNames() {
		// The comparator compares c2 against c1, so names come out with the highest order first.
		return columns.entrySet().stream().sorted((c1, c2) -> CastUtils.getIntegerValue(c2.getValue().get(PROPERTY_ORDER)).compareTo(CastUtils.getIntegerValue(c1.getValue().get(PROPERTY_ORDER)))).map(Map.Entry::getKey).collect(Collectors.toList());
	}
	
	public List<String> takeVisibleColumnNames() {
		// A missing hidden value counts as visible, and a missing order sorts last through
		// Integer.MAX_VALUE; names come out in ascending order.
		return columns.entrySet().stream().filter(c -> !CastUtils.getBooleanValue(CommonUtils.nullSub(c.getValue().get(PROPERTY_HIDDEN), false))).distinct().sorted(Comparator.comparingInt(e -> CommonUtils.nullSub(CastUtils.getIntegerValue(e.getValue().get(PROPERTY_ORDER)), Integer.MAX_VALUE))).map(Map.Entry::getKey).collect(Collectors.toList());
	}
	
}

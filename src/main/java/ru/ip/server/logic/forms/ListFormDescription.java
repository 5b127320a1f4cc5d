/*
 * Builds and maintains the column layout of a list view for one entity type: a flag for showing
 * the search form plus an insertion-ordered map from field name to column properties (order,
 * width, hidden). Columns come either from parsed JSON or from an entity-field query that is
 * narrowed until the column count fits, then sized in percent. Later calls to refreshFields,
 * removeBrokenFields, addField, replaceField and convertFieldNamesToLowerCase edit that same map
 * in place or swap it for a rebuilt one, and toJson writes the current state back through Jackson.
 */
package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

@Produces("application/json")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListFormDescription implements FormDescriptionInterface {
	/**
	 * Shared filter for the entity-type constructor and refreshFields: only active, visible,
	 * non-virtual fields, and never the audit columns listed here. It is spliced raw into the
	 * where clause after " and ", so it must stay valid query text in that position.
	 */
	public static final String BASE_CONDITION_LIST = "isActive=1 and isVisible=1 and isVirtual=0 and not fieldName in ('isActive', 'createdById', 'updatedById', 'createdTime', 'updatedTime')";
	
    /**
     * Bounds for the narrowing loop in the entity-type constructor: it keeps adding filters while
     * more than MAX_TABLE_COL_COUNT fields remain and backs off once fewer than
     * MIN_TABLE_COL_COUNT are left.
     */
    private static final Integer MIN_TABLE_COL_COUNT = 4;
    private static final Integer MAX_TABLE_COL_COUNT = 10;
    /**
     * getFieldWidth emits a percent width only when it is strictly above MIN_COL_WIDTH_PERCENT;
     * anything else, including null, falls back to MIN_COL_WIDTH_PIXELS.
     */
    private static final Integer MIN_COL_WIDTH_PERCENT = 10;
    private static final Integer MIN_COL_WIDTH_PIXELS = 150;
    private static Log log = Log.getLogger(ListFormDescription.class.getName());
    @JsonProperty("displaySearchForm")
    private Boolean displaySearchForm;
    @JsonProperty("columns")
    private Map<String, Map<String, Object>> columns;

    public ListFormDescription() {
    }

    public ListFormDescription(Boolean displaySearchForm, Map<String, Map<String, Object>> columns) {
        this.displaySearchForm = displaySearchForm;
        this.columns = columns;
    }

	/**
	 * Jackson reads the text into a second instance through the no-arg constructor, and its two
	 * fields are copied over; any parse failure becomes a ServerException with the cause attached.
	 */
	public ListFormDescription(String jsonString) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			ListFormDescription lfd = mapper.readValue(jsonString, ListFormDescription.class);
			this.displaySearchForm = lfd.getDisplaySearchForm();
			this.columns = lfd.getColumns();
		} catch (Exception e) {
			throw new ServerException("Faield to parse json", e);
		}
	}
    
    public ListFormDescription(EntityDTO entityType) {
        if (entityType == null)
            throw new ServerException("entityType is NULL");
        // Only a DTO whose getEntityTypeId() is 1 is accepted; any other value, like a null
        // argument, raises ServerException before any query runs.
        if (entityType.getEntityTypeId().intValue() != 1)
            throw new ServerException("object " + entityType + " is not an entityType");

        Integer entityTypeId = entityType.getAsInteger("entityTypeId");
        this.displaySearchForm = true;
        this.columns = new LinkedHashMap<>();

        // Starting query: every listable field of this entity type except its primary-key field.
        String selectQuery = "entityTypeId=" + entityTypeId +
                                    " and fieldName<>'" + entityType.getAsString("pkFieldName")+"' and "+
                                    BASE_CONDITION_LIST; 
        String prevQuery = selectQuery + "";
        List<EntityDTO> entityFieldList;
        // Уменьшаем размер отбора пока не получим подходящий результат
        List<String> addlQs = new ArrayList<>();
        addlQs.add("fieldType NOT LIKE '%Boolean%'"); // exclude booleans from the list
        addlQs.add("fieldType LIKE '%Integer%' and fieldFormatId IS NOT NULL");
        addlQs.add("isRequired=true or isSearchable=true");
        addlQs.add("fieldType NOT LIKE '%Double%'"); // exclude doubles  
        // select fields to display in list view
        entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(selectQuery).getRecordList();
        // Each pass ANDs the next filter onto the accumulated query, so filters stack in list
        // order. Example: 14 fields; without booleans 11 remain, still above 10; adding the
        // Integer-with-format clause leaves 2, below 4, so the 11-field result of the previous
        // query is reloaded and the loop stops. If the filters run out first, more than 10 fields
        // may remain.
        Iterator<String> addlQsIterator = addlQs.iterator();
        while (entityFieldList.size() > MAX_TABLE_COL_COUNT && addlQsIterator.hasNext()) {
            String addlQ = addlQsIterator.next();
            prevQuery = selectQuery;
            selectQuery += " and (" + addlQ + ")";
            log.info("Reselect fields with new Query: " + selectQuery);
            entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(selectQuery).getRecordList();
            if (entityFieldList == null || entityFieldList.size() < MIN_TABLE_COL_COUNT) {
                log.info("\nAfter query:\n" + selectQuery + "\nField list is empty or less " + MIN_TABLE_COL_COUNT
                        + " items.");
                entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(prevQuery).getRecordList();
                break;
            }
        }
        // cCounter numbers the columns from 1 in sorted order and becomes each column's order
        // property.
        Integer cCounter = 1;
        Double startWidth = 100.0;
        // The width reserved for a DISPLAYNAME column shrinks as the field count grows, from 100
        // for one field to 20 for six; with seven or more it stays at 15.
        Double dNameWidth = 15.0;
        Integer fieldCount = entityFieldList.size();
        if (fieldCount == 1)
            dNameWidth = 100.0;
        else if (fieldCount == 2)
            dNameWidth = 80.0;
        else if (fieldCount == 3)
            dNameWidth = 60.0;
        else if (fieldCount == 4)
            dNameWidth = 40.0;
        else if (fieldCount == 5)
            dNameWidth = 30.0;
        else if (fieldCount == 6)
            dNameWidth = 20.0;
        Boolean hasDisplayName = false;
        entityFieldList = FormUtils.sortFieldListByFieldName(entityFieldList);
        Integer width = 0;
        // With hasDisplayName false the else branch runs, splitting 100 evenly and truncating: 8
        // fields give 12 each, written as "12%", while 10 fields give 10, which is not above the
        // minimum and becomes "150px".
        if (hasDisplayName && entityFieldList.size() > 1) {
            width = (int) ((startWidth - dNameWidth) / (entityFieldList.size() - 1));
        } else {
            width = (int) (startWidth / entityFieldList.size());
        }
        for (EntityDTO eField : entityFieldList) {
            String colName = eField.getAsString("fieldName");
            Integer colWidth = width;
            // A DISPLAYNAME column, matched in any case, overrides the even share when there are
            // at least two columns: with 4 fields it gets 40, written "40%", while the others get
            // 25.
            if ("DISPLAYNAME".equalsIgnoreCase(colName) && entityFieldList.size() > 1) {
                colWidth = dNameWidth.intValue();
            }
            this.columns.put(colName, getFieldProperties(eField, cCounter, colWidth));
            cCounter++;
        }
    }

	public Boolean getDisplaySearchForm() {
		return displaySearchForm;
	}

	public Map<String, Map<String, Object>> getColumns() {
		return columns;
	}

	/**
	 * Jackson serializes the annotated fields and, through its default getter detection, public
	 * getters such as getColumnNames as well; ignoreUnknown on the class lets that extra property
	 * be skipped when the text is parsed back.
	 */
	@Override
	public String toJson() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(this);
		} catch (Exception e) {
			throw new ServerException("Faield to generte json", e);
		}
	}

	/**
	 * A missing flag counts as false, so only fields explicitly active and visible and not virtual
	 * become columns. The new column is ordered after the current ones (size + 1) and, with no
	 * width given, gets "150px".
	 */
	@Override
	public void addField(EntityDTO eField) {
		Boolean isActive = CommonUtils.nullSub(eField.getAsBoolean("isActive"), false);
		Boolean isVisible = CommonUtils.nullSub(eField.getAsBoolean("isVisible"), false);
		Boolean isVirtual = CommonUtils.nullSub(eField.getAsBoolean("isVirtual"), false);
		if (isActive && isVisible && !isVirtual)
			columns.put(eField.getAsString("fieldName"), getFieldProperties(eField, (columns.size() + 1), null));
	}

	@Override
	public String toString() {
		return "ListFormDescription [displaySearchForm=" + displaySearchForm + ", columns=" + columns + "]";
	}

	private static String getFieldWidth(Integer width) {
		if (width != null && width > MIN_COL_WIDTH_PERCENT)
			return width + "%";
		else
			return MIN_COL_WIDTH_PIXELS + "px";
	}

	@Override
	public Boolean hasField(String fieldName) {
		return columns.containsKey(fieldName);
	}

	@Override
	public void removeField(EntityDTO eField) {
		if (eField != null) {
			removeField(eField.getAsString("fieldName"));
		} else {
			throw new ServerException("eField is NULL");
		}
	}

	public void removeField(String fieldName) {
		columns.remove(fieldName);
	}

	/**
	 * Rebuilds the map keeping only columns whose name exactly matches a fieldName in
	 * normalFields, preserving their relative order. The old map is replaced rather than edited,
	 * so a map obtained earlier from getColumns keeps its old contents.
	 */
	@Override
	public void removeBrokenFields(List<EntityDTO> normalFields) {
		List<String> normalFieldNames = new ArrayList<>();
		for (EntityDTO eField : normalFields) {
			normalFieldNames.add(eField.getAsString("fieldName"));
		}
		Map<String, Map<String, Object>> newColumns = new LinkedHashMap<>();
		Iterator<Map.Entry<String, Map<String, Object>>> columnsIterator = columns.entrySet().iterator();
		while (columnsIterator.hasNext()) {
			Map.Entry<String, Map<String, Object>> columnDefinition = columnsIterator.next();
			String fieldName = columnDefinition.getKey();
			if (!normalFieldNames.contains(fieldName)) {
				log.trace("Removing column '" + fieldName + "'. Cause: not found in normalFieldNames: " + normalFieldNames + ".");
			} else {
				newColumns.put(columnDefinition.getKey(), columnDefinition.getValue());
			}
		}
		columns = newColumns;
	}

	/**
	 * Calling put before remove moves the properties to toFieldName. A new key is appended at the
	 * end of the column order, while an existing toFieldName keeps its position and loses its old
	 * properties. Nothing happens when fromFieldName is absent.
	 */
	public void replaceField(String fromFieldName, String toFieldName) {
		if (columns.containsKey(fromFieldName)) {
			Map<String, Object> colProperties = columns.get(fromFieldName);
			columns.put(toFieldName, colProperties);
			removeField(fromFieldName);
		}
	}

	/**
	 * Returns names in map order, skipping columns whose hidden property reads as true; a hidden
	 * value that casts to null counts as visible.
	 */
	public List<String> getColumnNames() {
		List<String> cNames = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> colDef : columns.entrySet()) {
			Map<String, Object> fieldProps = colDef.getValue();
			Boolean isHiddenFlag = CastUtils.getBooleanValue(fieldProps.get("hidden"));
			if (!CommonUtils.nullSub(isHiddenFlag, false))
				cNames.add(colDef.getKey());
		}
		return cNames;
	}

	/**
	 * eField is not read; every column starts visible with the given order and a width string from
	 * getFieldWidth.
	 */
	private Map<String, Object> getFieldProperties(EntityDTO eField, Integer order, Integer colWidth) {
		Map<String, Object> colProperties = new LinkedHashMap<>();
		colProperties.put("order", order);
		colProperties.put("width", getFieldWidth(colWidth));
		colProperties.put("hidden", false);
		return colProperties;
	}

	/**
	 * Keys are lowercased into a fresh map in the same order; if two names differ only by case,
	 * the later entry's properties win under the earlier entry's position.
	 */
	public void convertFieldNamesToLowerCase() {
		Map<String, Map<String, Object>> lowerFieldList = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, Object>> fieldEntry : columns.entrySet()) {
			lowerFieldList.put(fieldEntry.getKey().toLowerCase(), fieldEntry.getValue());
		}
		columns = lowerFieldList;
	}

	/**
	 * Unlike the constructor, this query keeps the primary-key field. Columns missing from the
	 * result are dropped first, then every result field not yet present is appended through
	 * addField with the next order number; existing columns keep their order and width.
	 */
	@Override
	public void refreshFields(Integer entityTypeId) {
        List<EntityDTO> entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=" + entityTypeId + " and "+BASE_CONDITION_LIST).getRecordList();
		removeBrokenFields(entityFieldList);
		for (EntityDTO entityField : entityFieldList) {
			Boolean isVisible = CommonUtils.nullSub(entityField.getAsBoolean("isVisible"), false);
			String fieldName = entityField.getAsString("fieldName");
			if ((entityField.isActive() && isVisible && !hasField(fieldName)))
				addField(entityField);
		}
	}

}

/*
 * Static helpers that shape entity data for display. They build lookup maps from key values to
 * display values per field, "key$>$>$display" strings, titles of the form "Name #id - title", and
 * small search-result DTOs built from full records. Entity descriptions come from the CacheManager
 * singleton. Title and description text is taken from the first filled field in a fixed, ordered
 * list of candidate field names.
 */
package ru.ip.server.rest.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.TokenUtils;

public class PresentationUtils {
	
    private PresentationUtils() { }
    
	/**
	 * For each field in the input, asks that field's FieldFormat for a lookup map from the given
	 * key values to their display values; an empty input map gives an empty result.
	 */
	public static Map<String, Map<String, String>> getFieldDisplayMap(EntityDescription eDescription, Map<String, Set<String>> fieldValueMap) {
		// Map of (field name, Map((key value, display value)))
		Map<String, Map<String, String>> fieldDisplayMap = new HashMap<>();
		for (Entry<String, Set<String>> fieldValuesEntry : fieldValueMap.entrySet()) {
			String fieldName = fieldValuesEntry.getKey();
			FieldFormat fFormat = eDescription.getEntityField(fieldName).getFieldFormat();
			fieldDisplayMap.put(fieldName, fFormat.getLookupDisplayMap(fieldValuesEntry.getValue()));
		}
		
		return fieldDisplayMap;
	}
	
	/**
	 * Joins key and display with the "$>$>$" separator and falls back to the key when display is
	 * null, so key 5 with display null gives "5$>$>$5"; a null key is appended as the text "null".
	 */
	public static String appendDisplayValue(Object keyValue, Object displayValue) {
		StringBuilder sb = new StringBuilder();
		sb.append(keyValue).append("$>$>$");
		if (displayValue != null) {
			sb.append(displayValue);
		}
		else {
			sb.append(keyValue);
		}
		return sb.toString();
	}
	
	/**
	 * Only a map with exactly one entry is formatted, using that entry as key and display; a null,
	 * empty or larger map gives null. The entry set is copied into a list just to reach its single
	 * element.
	 */
	public static <T> String appendDisplayValue(Map<T, T> map) {
		if (map != null && map.size() == 1) {
			@SuppressWarnings("unchecked")
			Entry<T, T> entry = (Entry<T, T>)(new ArrayList<Entry<T, T>>(map.entrySet())).get(0);
			return appendDisplayValue(entry.getKey(), entry.getValue());
		}
		else {
			return null;
		}
	} 
	
	
	// Helpers
	public static List<String> getTitleFieldNames() {
		// Order matters: getFirstNotNullValue and generateTitle take the first of these fields
		// that has a value. Arrays.asList returns a fixed-size list, so callers cannot add to it.
		return Arrays.asList(new String[]{ "DISPLAYNAME", "TITLE", "SUBJECT", "SHORTNAME"});
	}

	public static List<String> getDescriptionFieldNames() {
		return Arrays.asList(new String[]{ "DESCRIPTION", "COMMENT"});
	}
	
	/**
	 * Returns the first field in list order whose string value is non-null; an empty string counts
	 * as found here, unlike in generateTitle, which skips empty values.
	 */
	public static String getFirstNotNullValue(EntityDTO entity, List<String> fieldNames) {
		for (String fieldName : fieldNames) {
			String fVal = entity.getAsString(fieldName);
			if (fVal != null) {
				return fVal;
			}
		}
		return null;
	}
	
	/**
	 * For "Task", 12 and "Fix login" this gives "Task #12 - Fix login"; an empty or null title
	 * drops the " - " suffix, and a null entityId prints as "null".
	 */
	public static String getItemTitle(String tableDisplayName, Integer entityId, String title) {
		StringBuilder isb = new StringBuilder();
		isb.append(tableDisplayName).append(" #").append(entityId);
		if (!CommonUtils.isEmpty(title)) {
			isb.append(" - ").append(title);
		}
		return isb.toString();
	}
	
	/**
	 * Builds one result per tag, in the same order, each tag first parsed by the EntityDTO String
	 * constructor.
	 */
	public static List<EntityDTO> toTextSearchResultList(List<String> recordTags) {
		List<EntityDTO> resultList = new ArrayList<>();
		for (String recordTag : recordTags) {
			resultList.add(toTextSearchResult(recordTag));
		}
		return resultList;
	}
	
	/**
	 * Copies the type id, key, type display name, and the first title and description values into
	 * a new DTO; only records from table KM_ARTICLE, in any case, also carry PARENT_ARTICLE as
	 * entityParentId.
	 */
	public static EntityDTO toTextSearchResult(EntityDTO srcRecord) {
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(srcRecord.getEntityTypeId());
		EntityDTO entity = new EntityDTO();
		entity.set("entityTypeId", srcRecord.getEntityTypeId());
		entity.set("entityId", srcRecord.getKeyValue());
		entity.set("entityTypeDisplayName", eDescription.getDisplayName());
		entity.set("entityDisplayName", getFirstNotNullValue(srcRecord, getTitleFieldNames()));
		entity.set("entityText", getFirstNotNullValue(srcRecord, getDescriptionFieldNames()));
		if ("KM_ARTICLE".equalsIgnoreCase(srcRecord.getTableName())) {
			entity.set("entityParentId", srcRecord.get("PARENT_ARTICLE"));
		}
		return entity;
	}
	
	public static EntityDTO toTextSearchResult(String recordTag) {
		return toTextSearchResult(new EntityDTO(recordTag));
	}
	
	/**
	 * Builds a title pattern whose id and display parts are tokens for later substitution, giving
	 * entityName + " #" + token of the key field + " - " + token of the display field.
	 */
	public static String generateTitleTemplate(String entityName, String keyValueField, String displayValueField) {
		return entityName + " #" + TokenUtils.makeToken(keyValueField) + " - " + TokenUtils.makeToken(displayValueField);
	}
	
	/**
	 * Starts with the "Name #key" prefix, then appends the first title field that is neither null
	 * nor empty and stops there; with no such field the title is just the prefix.
	 */
	public static String generateTitle(EntityDTO entity) {
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());
		StringBuilder sb = new StringBuilder();
		sb.append(generateTitle(eDescription.getDisplayName(), entity.getKeyValue()));
		List<String> titleFieldList = getTitleFieldNames();
		for (String titleField : titleFieldList) {
			String title = entity.getAsString(titleField);
			if (title != null && !title.isEmpty()) {
				sb.append(" - ").append(title);
				break;
			}
		}
		return sb.toString();
	}
	
	public static String generateTitle(String entityDisplayName, Object keyValue) {
		return entityDisplayName + " #" + keyValue;
	}
}

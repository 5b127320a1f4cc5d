/*
 * Turns a decoded JSON map into a filter tree. A map with field, operator and value becomes a
 * SimpleFilter bound to the entity's field. A map with filters and logic becomes a ComplexFilter
 * whose children are converted recursively. Null or empty maps give null.
 */
package ru.ip.server.rest.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.rest.client.RestClientUtils;

public class JsonFilterBuilder {
	private JsonFilterBuilder() {
	}

	/**
	 * The JSON string is decoded by RestClientUtils before conversion.
	 */
	public static QueryFilter getFilter(EntityDescription dDescription, String json) {
		Map<String, Object> map = RestClientUtils.encodedJsonToMap(json);
		return map2Filter(dDescription, map);
	}

	public static QueryFilter getFilter(EntityDescription eDescription, Map<String, Object> map) {
		return map2Filter(eDescription, map);
	}

	private static QueryFilter map2Filter(EntityDescription eDescription, Map<String, Object> map) {
		if (map != null && !map.isEmpty()) {
			// The simple form is checked first, so a map holding both sets of keys is read as a
			// simple filter. The field must exist in the description, or
			// getEntityFieldOrThrowException throws.
			if (map.containsKey("operator") && map.containsKey("value") && map.containsKey("field")) {
				String fieldName = map.get("field").toString();
				SimpleOperator operator = SimpleOperator.fromString(map.get("operator").toString());
				return new SimpleFilter(eDescription.getEntityFieldOrThrowException(fieldName), operator, map.get("value"));
			} else if (map.containsKey("filters") && map.containsKey("logic")) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> filtersMap = (List<Map<String, Object>>) map.get("filters");
				ComplexOperator logic = ComplexOperator.fromString(map.get("logic").toString());
				List<QueryFilter> filters = new ArrayList<>();
				for (Map<String, Object> childFilterMap : filtersMap) {
					filters.add(map2Filter(eDescription, childFilterMap));
				}
				return new ComplexFilter(filters, logic);
			} else {
				throw new IllegalArgumentException("Illegal filter element " + map
						+ ". Use combination of (field, operator, value) or (logic, filters) fields.");
			}
		}
		return null;
	}

}

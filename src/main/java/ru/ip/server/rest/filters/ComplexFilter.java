/*
 * A filter node that joins its child filters with one AND or OR operator. It renders them either
 * as a plain SQL condition string or as a where part carrying bind values. Children may be simple
 * or nested complex filters; nested ones are wrapped in parentheses so their own operator keeps
 * its grouping. Null children are skipped, and a filter with no children renders as the
 * always-true "1=1".
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;

public class ComplexFilter implements QueryFilter {
	@JsonProperty("filters")
	public List<QueryFilter> filters;
	@JsonProperty("logic")
	public ComplexOperator logic;

	public ComplexFilter() {

	}

	public ComplexFilter(List<QueryFilter> filters, ComplexOperator logic) {

		this.filters = filters;
		this.logic = logic;

	}

	/**
	 * Parses the JSON into a temporary instance with Jackson and copies its two fields; an empty
	 * string leaves both fields null, and any parse failure is rethrown as ServerException.
	 */
	public ComplexFilter(String jsonString) {
		if (!CommonUtils.isEmpty(jsonString)) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				ComplexFilter sf = mapper.readValue(jsonString, ComplexFilter.class);
				this.filters = sf.filters;
				this.logic = sf.logic;
			} catch (Exception e) {
				throw new ServerException("Faield to parse Json", e);
			}

		}
	}

	/**
	 * Children are joined with the operator text, so [a=1, (b=2 or c=3)] with AND becomes "a=1 and
	 * (b=2 or c=3)". logic must be set whenever at least one non-null child exists.
	 */
	public String toQueryPart() {
		List<String> queryParts = new ArrayList<>();
		if (CommonUtils.isEmpty(filters)) {
			return "1=1";
		}
		filters.stream().filter(Objects::nonNull).forEach(filter -> {
			if (filter instanceof ComplexFilter) {
				queryParts.add("(" + filter.toQueryPart() + ")");
			} else {
				queryParts.add(filter.toQueryPart());
			}
		});

		if (!CommonUtils.isEmpty(queryParts)) {
			return StringUtils.join(queryParts, logic.getOperator());
		} else {
			return "1=1";
		}

	}

	/**
	 * Follows the same traversal as toQueryPart but keeps each child's bindings.
	 * QueryWherePart.joinParts then combines the parts using logic.
	 */
	public QueryWherePart toWherePart() {
		List<QueryWherePart> queryParts = new ArrayList<>();
		if (CommonUtils.isEmpty(filters)) {
			return new QueryWherePart("1=1", new HashMap<>());
		}
		filters.stream().filter(Objects::nonNull).forEach(filter -> {
			if (filter instanceof ComplexFilter) {
				QueryWherePart complexFilterPart = filter.toWherePart();
				queryParts.add(new QueryWherePart("(" + complexFilterPart.getWhereQuery() + ")",
						complexFilterPart.getBindings()));
			} else {
				queryParts.add(filter.toWherePart());
			}
		});

		if (!CommonUtils.isEmpty(queryParts)) {
			return QueryWherePart.joinParts(queryParts, logic);
		} else {
			return new QueryWherePart("1=1", new HashMap<>());
		}

	}

	@Override
	public String toJson() throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(this);
	}

	@Override
	public Map<String, Set<String>> extractFieldValues() {
		Map<String, Set<String>> map = new HashMap<>();
		if (CommonUtils.isEmpty(filters)) {
			return map;
		}
		filters.stream().filter(Objects::nonNull).forEach(filter -> {
			for (Map.Entry<String, Set<String>> mapEntry : filter.extractFieldValues().entrySet()) {
				if (!map.containsKey(mapEntry.getKey())) {
					map.put(mapEntry.getKey(), mapEntry.getValue());
				} else {
					map.get(mapEntry.getKey()).addAll(mapEntry.getValue());
				}
			}
		});
		return map;
	}

	@Override
	public String toString() {
		return "ComplexFilter [filters=" + filters + ", logic=" + logic + "]";
	}

}

/*
 * Common contract for filter nodes. Jackson writes the concrete class name into an "@class"
 * property, so a serialized tree of SimpleFilter and ComplexFilter nodes can be read back into the
 * same types.
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;
import java.util.Set;

import ru.ip.server.database.sql.QueryWherePart;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface QueryFilter {
	String toQueryPart();

	QueryWherePart toWherePart();

	String toJson() throws JsonProcessingException;

	Map<String, Set<String>> extractFieldValues();
}

/*
 * Represents one fragment of an SQL where clause together with its named parameter bindings, and
 * combines such fragments with AND or OR. FALSE_QUERY_PART and TRUE_QUERY_PART are fixed
 * conditions that match no rows and all rows. When fragments are joined, their binding maps are
 * merged into one new map and a new part is returned, leaving the inputs unchanged.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.rest.filters.ComplexOperator;
import ru.ip.server.utils.CommonUtils;

public class QueryWherePart {
    public static final QueryWherePart FALSE_QUERY_PART = new QueryWherePart("0=1");
    public static final QueryWherePart TRUE_QUERY_PART = new QueryWherePart("1=1");
    private final String whereQuery;
    /**
     * The one- and three-argument constructors start with an empty HashMap. The two-argument
     * constructor replaces it with the caller's own map reference, so later changes to either side
     * are visible to both.
     */
    private Map<String, Object> bindings = new HashMap<>();

    public QueryWherePart(String whereQuery, Map<String, Object> bindings) {
        this.whereQuery = whereQuery;
        this.bindings = bindings;
    }

    public QueryWherePart(String whereQuery, String paramName, Object paramValue) {
        this.whereQuery = whereQuery;
        // A null value is still bound when the query text mentions the name, so a referenced
        // parameter always gets a binding. For example, ("a = :p", "p", null) binds p to null,
        // while ("1=1", "p", null) binds nothing.
        if (paramValue != null || whereQuery.contains(paramName)) {
            bindings.put(paramName, paramValue);
        }
    }

    public QueryWherePart(String whereQuery) {
        this.whereQuery = whereQuery;
    }

    public String getWhereQuery() {
        return this.whereQuery;
    }

    public Map<String, Object> getBindings() {
        return this.bindings;
    }

    public boolean isEmpty() {
        return CommonUtils.isEmpty(whereQuery);
    }

    /**
     * Each non-empty part is wrapped in parentheses, so OR parts inside AND keep their own
     * grouping. When names repeat, the later part's binding wins. An empty collection gives an
     * empty where query.
     */
    public static QueryWherePart joinParts(Collection<QueryWherePart> queryWhereParts, ComplexOperator complexOperator) {
        List<String> whereStringParts = new ArrayList<>();
        Map<String, Object> bindings = new HashMap<>();
        queryWhereParts.forEach(qp -> {
            // An empty part is added without parentheses but still counts as an element, so
            // String.join puts a separator next to it.
            whereStringParts.add(qp.isEmpty() ? qp.getWhereQuery() : "(" + qp.getWhereQuery() + ")");
            bindings.putAll(qp.getBindings());
        });
        // The operator string is inserted exactly as getOperator returns it, so any spacing around
        // it has to come from that string.
        return new QueryWherePart(String.join(complexOperator.getOperator(), whereStringParts), bindings);
    }

    public static QueryWherePart joinByAnd(Collection<QueryWherePart> queryWhereParts) {
        return joinParts(queryWhereParts, ComplexOperator.AND);
    }

    public static QueryWherePart joinByOr(Collection<QueryWherePart> queryWhereParts) {
        return joinParts(queryWhereParts, ComplexOperator.OR);
    }

    @Override
    public String toString() {
        return "QueryWherePart{" +
                "whereQuery='" + whereQuery + '\'' +
                ", bindings=" + bindings +
                '}';
    }
}

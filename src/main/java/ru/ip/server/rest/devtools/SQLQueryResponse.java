package ru.ip.server.rest.devtools;

import java.util.List;
import java.util.Map;

/**
 * One page of query rows, each value as text, and the total row count of the query (-1 when it
 * could not be counted).
 */
public class SQLQueryResponse {

	private List<Map<String, String>> contents;
	/**
	 * Boxed. -1 means the count failed, unlike 0, which is a query with no rows.
	 */
	private Integer totalCount;

	public List<Map<String, String>> getContents() {
		return contents;
	}

	public void setContents(List<Map<String, String>> contents) {
		this.contents = contents;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}
}

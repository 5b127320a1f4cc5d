package ru.ip.server.rest.devtools;

/**
 * A select query to run, with the first row and the number of rows to return.
 */
public class SQLQueryRequest {

	private String query;
	/**
	 * Boxed, so a request without startRow or count leaves them null rather than 0.
	 */
	private Integer startRow;
	private Integer count;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Integer getStartRow() {
		return startRow;
	}

	public void setStartRow(Integer startRow) {
		this.startRow = startRow;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}

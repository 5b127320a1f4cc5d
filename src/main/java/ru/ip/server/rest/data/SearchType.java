/*
 * Names the two search scopes, matched case-insensitively by fromString, and selects which field
 * format holds the tag list for each scope.
 */
package ru.ip.server.rest.data;

public enum SearchType {

	HELP("HELP"), 
	GLOBAL("GLOBAL");

	private final String sqlName;

	private SearchType(String sqlName) {
		this.sqlName = sqlName;
	}

	public String getName() {
		return sqlName;
	}

	/**
	 * Null text gives null, while non-null text that matches neither name, including an empty
	 * string, throws IllegalArgumentException.
	 */
	public static SearchType fromString(String text) {
		if (text != null) {
			for (SearchType searchType : SearchType.values()) {
				if (text.equalsIgnoreCase(searchType.sqlName)) {
					return searchType;
				}
			}
			throw new IllegalArgumentException("No SearchType with text " + text + " found");
		} else {
			return null;
		}

	}
	
	public String getTagsFieldFormat() {
		if (this == HELP) {
			return "KM_TAGS";
		} else {
			return "TEXT_SEARCH_TABLES";
		}
	}
}

package ru.ip.server.javainterpreter;

import ru.ip.server.office.loop.ExcelDataHolder;

/**
 * Holds the variable names under which values are bound into script engines and generated code, so
 * scripts and the server must agree on these exact strings.
 */
public class CodeExecutorConstants {

	private CodeExecutorConstants() {
	}
	
	/*====================== common variables ============================*/
	
	public static final String LOG = "log"; // logger
	
	/*====================== rules/calculations/validations variables ====*/

	public static final String RECORD = "record"; // current record held in script engine

	/**
	 * Bound next to RECORD; validation declares both as method parameters, so a script may use
	 * either name.
	 */
	public static final String OLD_RECORD = "oldrecord"; // record before update in record

	/*====================== mass operations variables ===================*/

	/*-------------------- mass update ----------------------------------*/

	public static final String MASS_UPDATE_FIELDS = "updateFields"; // map field name -> value for map operation
	
	/**
	 * Validated rule scripts get this as a local List<EntityDTO> that starts empty.
	 */
	public static final String MASS_RECORD_LIST = "recordList"; //list of entity dto for mass update, value can be modified

	/*-------------------- other operations ------------------------------*/

	public static final String VIEW_NAME = "viewName"; // return value for view name calculation

	public static final String SEARCH_FIELDS = "searchFields"; // map containing fields to find record

	public static final String DEFAULT_FIELD_VALUE = "defaultValue"; // return value for default value calculation

	public static final String CALENDAR_START_DATE = "calendarStartDate";

	public static final String CALENDAR_ID = "calendarId";

	public static final String RELATED_CALENDAR_IDS = "relatedCalendarIds";

	public static final String VAR_NAME_ACCESS_OBJECT_ID = "accessObjectId";

	public static final String VAR_NAME_WS_USER_ID = "wsUserId";

	public static final String VAR_DATA = "data";

	public static final String NOTIFICATION_RECIPIENT_OBJECT_ID = "recipientObjectId";

	public static final String VAR_CODE_PARENT_RECORD = "parentRecord";

	/**
	 * Variables offered to Excel export scripts; varType is a type name written as text, and
	 * isReturningType is true only for DATA.
	 */
	public static enum EXCEL_EXPORT_VAR {
		/**
		 * Uses the same name as VAR_DATA, so changing that constant renames this variable too.
		 */
		DATA(VAR_DATA, ExcelDataHolder.class.getSimpleName(), true), //
		FILTER_FIELDS("filterFields", "Map<String, Object>", false), //
		QUERY_FIELDS("queryFields", "Map<String, Object>", false), //
		TABLE_DATA("tableData", "List<EntityDTO>", false); //

		private final String varName;
		private final String varType;
		private final boolean isReturningType;

		private EXCEL_EXPORT_VAR(String varName, String varType, boolean isReturningType) {
			this.varName = varName;
			this.varType = varType;
			this.isReturningType = isReturningType;
		}

		public String getVarName() {
			return varName;
		}

		public String getVarType() {
			return varType;
		}

		public boolean isReturningType() {
			return isReturningType;
		}
	}
}

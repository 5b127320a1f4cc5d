/*
 * Static entry points for reading, counting and deleting entity records. The select and scroll
 * factories start fluent SimpleQuery or ScrollQuery builders, while most lookups go directly to
 * the composite table DAO from DBFactory, resolving an entity name or type id to an
 * EntityDescription through CacheManager where the DAO needs one. Raw SQL helpers wrap the text in
 * a DatabaseQueryDefinition with a workspace id and an empty parameter map. toBoundWherePart turns
 * a client-supplied where clause into parameterised text, checking every word against the entity's
 * fields and binding every literal.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.filters.SimpleOperator;
import ru.ip.server.security.SessionContextHolder;

public class QueryUtils {
	/**
	 * Alternatives are tried in order at the current position: whitespace, single-quoted text with
	 * doubled inner quotes (group 1, without the outer quotes), a number with optional minus and
	 * decimal part (group 2), a word (group 3), then comparison signs, brackets and commas.
	 * Two-character signs come before the single-character class, so "<=" is never split. No
	 * alternative matches empty text, so each match moves the scan forward.
	 */
	private static final Pattern WHERE_TOKEN = Pattern.compile(
			"\\s+|'((?:[^']|'')*)'|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_]*)|<>|!=|<=|>=|[=<>(),]");
	/**
	 * Keywords allowed besides field names; a word that names no field must be in this set after
	 * CommonUtils.toSystemCase, or the clause is refused.
	 */
	private static final Set<String> WHERE_WORDS = Set.of("and", "or", "not", "like", "ilike", "in", "is", "null", "between", "true", "false");

	private QueryUtils() {
	}

	/**
	 * Each factory starts a new builder, so calls share no state; the select variants return
	 * SimpleQuery and the scroll variants ScrollQuery.
	 */
	public static SimpleQuery select() {
		return new SimpleQuery().select();
	}

	public static SimpleQuery select(String fieldNames) {
		return new SimpleQuery().select(fieldNames);
	}

	public static SimpleQuery select(List<String> fieldNames) {
		return new SimpleQuery().select(fieldNames);
	}

	public static SimpleQuery selectSql(String sqlQuery) {
		return new SimpleQuery().selectSql(sqlQuery);
	}

	public static ScrollQuery scroll() {
		return new ScrollQuery().select();
	}

	public static ScrollQuery scroll(String fieldNames) {
		return new ScrollQuery().select(fieldNames);
	}

	public static ScrollQuery scroll(List<String> fieldNames) {
		return new ScrollQuery().select(fieldNames);
	}

	/**
	 * The entity name is resolved through CacheManager and the where text goes to the DAO
	 * unchanged, with no parameter binding.
	 */
	public static EntityDTO getRecord(String entityName, String whereQuery) {
		return DBFactory.getInstance().getCompositeTableDAO()
				.getRecordByQuery(CacheManager.getInstance().getEntityDescription(entityName), whereQuery);
	}

	public static EntityDTO getRecord(Integer entityTypeId, String whereQuery) {
		return DBFactory.getInstance().getCompositeTableDAO().getRecordByQuery(entityTypeId, whereQuery);
	}

	public static EntityDTO getRecordById(String tableName, Integer recordId) {
		return DBFactory.getInstance().getCompositeTableDAO().getRecordByID(tableName, recordId);
	}

	public static EntityDTO getRecordById(Integer entityTypeId, Integer recordId) {
		return DBFactory.getInstance().getCompositeTableDAO().getRecordByID(entityTypeId, recordId);
	}

	public static EntityDTO getRecordById(Integer entityTypeId, Integer entityId,
			String restrictionQuery) {
		return DBFactory.getInstance().getCompositeTableDAO().getRecordByID(entityTypeId, entityId,
				restrictionQuery);
	}

	public static EntityDTO getRecordById(String entityName, Integer entityId, String restrictionQuery) {
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityName);
		return DBFactory.getInstance().getCompositeTableDAO().getRecordByID(eDescription, entityId,
				restrictionQuery);
	}

	public static List<EntityDTO> getRecordListByIds(Integer entityTypeId, List<Integer> recordIds) {
		return select().from(entityTypeId).whereIds(recordIds).getRecordList();
	}

	public static List<EntityDTO> getRecordListByIds(String tableName, List<Integer> recordIds) {
		return select().from(tableName).whereIds(recordIds).getRecordList();
	}

	public static EntityDTO getRecordByShortName(String entityName, String shortName) {
		return getRecordByShortName(CacheManager.getInstance().getEntityDescription(entityName), shortName);
	}

	public static EntityDTO getRecordByShortName(Integer entityTypeId, String shortName) {
		return getRecordByShortName(CacheManager.getInstance().getEntityDescription(entityTypeId), shortName);
	}

	public static EntityDTO getRecordByShortName(EntityDescription eDescription, String shortName) {
		return DBFactory.getInstance().getCompositeTableDAO().getRecordByShortName(eDescription, shortName,
				null);
	}

	/**
	 * Text that CastUtils sees as numeric is read as a record id, so a short name made only of
	 * digits, such as "42", is looked up as id 42 and never by name.
	 */
	public static EntityDTO getRecordByIdOrName(String tableName, String entityIdOrName) {
		if (CastUtils.isNumberContent(entityIdOrName)) {
			return getRecordById(tableName, CastUtils.getIntegerValue(entityIdOrName));
		} else {
			// The table name is passed on as an entity name, which getRecordByShortName resolves
			// through CacheManager.
			return getRecordByShortName(tableName, entityIdOrName);
		}
	}

	public static List<EntityDTO> getRecordList(String tableName, String whereQuery) {
		return select().from(tableName).where(whereQuery).getRecordList();
	}

	public static List<EntityDTO> getRecordList(String tableName, String whereQuery, String orderByQuery) {
		return select().from(tableName).where(whereQuery).orderBy(orderByQuery).getRecordList();
	}

	public static List<EntityDTO> getRecordList(QueryType queryType, String selectFields, String tableName,
			String whereQuery, String orderByQuery) {
		return select(selectFields).from(tableName).where(whereQuery).orderBy(orderByQuery)
				.getRecordList(queryType);
	}

	/**
	 * A where clause as a client sends it (the entity's field names, comparisons, and, or, not, like, in, is null,
	 * between, brackets, quoted text and numbers) with each quoted text or number bound as a parameter of the type of
	 * the field before it; any other word or sign is refused. An empty clause gives an empty part.
	 */
	public static QueryWherePart toBoundWherePart(EntityDescription eDescription, String whereQuery) {
		// Parameter names map to values already cast to the type of the field they compare with.
		Map<String, Object> bindings = new HashMap<>();
		StringBuilder boundQuery = new StringBuilder();
		// The most recent field word seen; a later keyword keeps it, so in "age between 1 and 5"
		// both numbers are cast to the type of age.
		EntityField field = null;
		// A null clause is read as empty, so the loop does not run and the result has empty text
		// and no bindings.
		String query = CommonUtils.nullSub(whereQuery, "");
		Matcher token = WHERE_TOKEN.matcher(query);
		for (int at = 0; at < query.length(); at = token.end()) {
			// lookingAt anchors the match at the region start, so a character no alternative
			// accepts, such as a semicolon, stops the scan with an error instead of being skipped.
			if (!token.region(at, query.length()).lookingAt()) {
				throw new IllegalArgumentException("Unexpected text in the where clause: " + query.substring(at));
			}
			String word = token.group(3);
			// Field names are checked before keywords, so a field named like a keyword counts as a
			// field.
			if (word != null && eDescription.hasField(word)) {
				field = eDescription.getEntityField(word);
			} else if (word != null && !WHERE_WORDS.contains(CommonUtils.toSystemCase(word))) {
				throw new IllegalArgumentException("No field '" + word + "' in " + eDescription.getTableName());
			}
			// Whitespace, signs, brackets, field names and keywords are copied verbatim; only
			// literals go on to be bound.
			if (token.group(1) == null && token.group(2) == null) {
				boundQuery.append(token.group());
				continue;
			}
			// Doubled quotes are unescaped before the cast, so 'O''Neil' yields O'Neil.
			String value = token.group(1) != null ? token.group(1).replace("''", "'") : token.group(2);
			// A literal before any field word is cast as STRING.
			SystemDataType type = field == null ? SystemDataType.STRING : field.getSystemDataType();
			Object typedValue = SimpleOperator.castToExpectedType(value, type);
			if (typedValue == null) {
				throw new IllegalArgumentException("'" + value + "' is no value of " + field.getFieldName());
			}
			// Names are numbered by the bindings so far: "name = 'a' or age > 30" becomes "name =
			// :_wq_0 or age > :_wq_1", with _wq_0 bound to the cast a and _wq_1 to the cast 30.
			String name = "_wq_" + bindings.size();
			bindings.put(name, typedValue);
			boundQuery.append(':').append(name);
		}
		return new QueryWherePart(boundQuery.toString(), bindings);
	}

	/**
	 * Runs the SQL as given in the workspace from ContextUtils with no parameters and wraps each
	 * row map in an EntityDTO, keeping row order; no rows gives an empty list.
	 */
	public static List<EntityDTO> getRecordList(String selectQuery) {
		List<EntityDTO> recordList = new ArrayList<EntityDTO>();
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
				ContextUtils.getWorkspaceId(), selectQuery, new HashMap<>());
		List<Map<String, Object>> mapList = DBFactory.getInstance().getCompositeTableDAO()
				.getMapBySqlQuery(queryDefinition);
		for (Map<String, Object> map : mapList) {
			recordList.add(new EntityDTO(map));
		}
		return recordList;
	}

	/**
	 * Same wrapping as above, returning the DAO's count for the given SQL text.
	 */
	public static Integer getCount(String countSqlQuery) {
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
				ContextUtils.getWorkspaceId(), countSqlQuery, new HashMap<>());
		return DBFactory.getInstance().getCompositeTableDAO().getRecordsCountBySqlQuery(queryDefinition);
	}

	public static Integer getCount(Integer entityTypeId, String whereQuery) {
		return DBFactory.getInstance().getCompositeTableDAO().getRecordsCountByQuery(entityTypeId,
				whereQuery);
	}

	public static Integer getCount(String entityName, String whereQuery) {
		return DBFactory.getInstance().getCompositeTableDAO().getRecordsCountByQuery(entityName, whereQuery);
	}

	/**
	 * Uses the workspace id passed in rather than one from the current context.
	 */
	public static List<Object> getObjectList(Integer workspaceId, String sqlQuery) {
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(workspaceId, sqlQuery,
				new HashMap<>());
		return DBFactory.getInstance().getCompositeTableDAO().getListBySQLQuery(queryDefinition);
	}

	/**
	 * Takes the workspace from SessionContextHolder, whereas getRecordList and getCount above ask
	 * ContextUtils.
	 */
	public static List<Object> getObjectList(String sqlQuery) {
		return getObjectList(SessionContextHolder.getWorkspaceId(), sqlQuery);
	}

	/**
	 * Each raw value is converted by CastUtils.getIntegerValue, one entry per row in the same
	 * order.
	 */
	public static List<Integer> getIntegerList(String sqlQuery) {
		List<Integer> intList = new ArrayList<Integer>();
		List<Object> rawList = getObjectList(sqlQuery);
		for (Object obj : rawList) {
			intList.add(CastUtils.getIntegerValue(obj));
		}
		return intList;
	}

	public static String getString() {
		return null;
	}

	/**
	 * The query must return text values; each is cast to String and any other type throws
	 * ClassCastException.
	 */
	public static List<String> getStringList(String sqlQuery) {
		List<String> strList = new ArrayList<String>();
		List<Object> rawList = getObjectList(sqlQuery);
		for (Object obj : rawList) {
			strList.add((String) obj);
		}
		return strList;
	}

	/**
	 * True when the DAO count for the where text is above zero.
	 */
	public static Boolean isExist(String tableName, String whereQuery) {
		return getCount(tableName, whereQuery) > 0;
	}

	public static Boolean isExist(Integer entityTypeId, String whereQuery) {
		return getCount(entityTypeId, whereQuery) > 0;
	}

	/**
	 * Both checks build a counting query through the builder's id or short-name filter instead of
	 * writing where text.
	 */
	public static Boolean isExistId(String tableName, Integer id) {
		return select().from(tableName).whereId(id).getCount() > 0;
	}

	public static Boolean isExistShortName(String tableName, String shortName) {
		return select().from(tableName).whereShortName(shortName).getCount() > 0;
	}

	/**
	 * Returns the int that BatchWriteUtils reports for deleting by the where text.
	 */
	public static int deleteRecords(String tableName, String whereQuery) {
		return BatchWriteUtils.deleteRecordsByQuery(tableName, whereQuery);
	}

	public static int deleteRecordsByIds(String tableName, List<Integer> ids) {
		return BatchWriteUtils.deleteRecordsByIds(tableName, ids);
	}

	public static void execVacuumCommand(String sqlStatement) {
		DDLEngine.execVacuumCommand(sqlStatement);
	}

}

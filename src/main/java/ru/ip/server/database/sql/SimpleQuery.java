/*
 * Builds and runs SQL reads through a fluent API. The builder methods store clauses, parameter
 * bindings, select, order, distinct and partition settings in one QueryBuilder. The row window and
 * timeout are kept on this object. Each terminal method gets SQL and bindings from that builder
 * and wraps them, with the workspace id, row window and timeout, in a DatabaseQueryDefinition for
 * the composite table DAO. Record lists go one of two ways: a native SQL path that turns raw row
 * maps into EntityDTOs, or an entity path that scrolls through ScrollQuery, capped at
 * SELECT_RESULT_MAX_SIZE. Several terminal methods overwrite the builder's select fields or the
 * row window, and those changes stay for later calls on the same instance.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class SimpleQuery implements IQuery {

	/**
	 * Used only to warn when an entity-based fetch reads more rows than SELECT_RESULT_WARN_SIZE.
	 */
	private static final Log log = Log.getLogger(SimpleQuery.class.getName());

	/**
	 * Row window: start index and exclusive end index, per the limit javadoc. A null bound is
	 * passed unchanged to DatabaseQueryDefinition.setLimit, except in
	 * getEntityBasedQueryRecordList, which replaces null with 0 and SELECT_RESULT_MAX_SIZE.
	 */
	private Integer stRowId = null;
	private Integer fnRowId = null;
	/**
	 * Read from SystemProperties when the object is created, replaced by timeout(), and copied
	 * into every DatabaseQueryDefinition built here.
	 */
	private Integer queryTimeout = SystemProperties.getInstance().getDbQueryTimeout();
	/**
	 * Holds all clause state. getQueryBuilder returns this same instance, so changes made through
	 * it affect this query.
	 */
	private QueryBuilder qb;

	public SimpleQuery() {
		qb = new QueryBuilder();
	}

	public SimpleQuery(String tableName) {
		qb = new QueryBuilder(tableName);
	}

	@Override
	public SimpleQuery where(String whereQuery) {
		qb.setWhereQuery(whereQuery);
		return this;
	}

	@Override
	public SimpleQuery where(QueryWherePart queryWherePart) {
		qb.andWhere(queryWherePart);
		return this;
	}

	public SimpleQuery bind(String paramName, Object paramValue) {
		qb.addBinding(paramName, paramValue);
		return this;
	}

	/**
	 * A Collection value becomes a TypedValueArray of dataType; any other value becomes a
	 * TypedValue. For example, bind("ids", List.of(1, 2), type) binds one array value, not two.
	 */
	public SimpleQuery bind(String paramName, Object paramValue, SystemDataType dataType) {
		if (paramValue instanceof Collection) {
			qb.addBinding(paramName, new TypedValueArray(dataType, (Collection) paramValue));
			return this;
		}
		qb.addBinding(paramName, new TypedValue(dataType, paramValue));
		return this;
	}

	public SimpleQuery bind(Map<String, Object> bindingMap) {
		// A null map adds nothing. Each entry is added untyped, like bind(String, Object).
		if (bindingMap != null) {
			bindingMap.forEach((k, v) -> qb.addBinding(k, v));
		}
		return this;
	}

	public SimpleQuery whereId(Integer id) {
		qb.setWhereIdQuery(id);
		return this;
	}

	public SimpleQuery whereIds(Collection<Integer> ids) {
		qb.setWhereIdsQuery(ids);
		return this;
	}

	/** Filters by id when the value has numeric content, otherwise by short name */
	public SimpleQuery whereIdOrShortName(Object idOrShortName) {
		// For example, 42 or "42" leads to whereId(42), while "main" leads to
		// whereShortName("main").
		if (CastUtils.isNumberContent(idOrShortName))
			return whereId(CastUtils.getIntegerValue(idOrShortName));
		else
			return whereShortName(CastUtils.getStringValue(idOrShortName));
	}

	public SimpleQuery whereShortName(String shortName) {
		qb.setWhereShortNameQuery(shortName);
		return this;
	}

	public SimpleQuery whereShortNames(Collection<String> shortNames) {
		qb.setWhereShortNamesQuery(shortNames);
		return this;
	}

	/**
	 * Sets whereQuery part from queryFilter
	 * @param queryFilter
	 * @return self
	 */
	public SimpleQuery where(QueryFilter queryFilter) {
		// queryFilter must not be null, because toQueryPart is called on it directly.
		qb.setWhereQuery(queryFilter.toQueryPart());
		return this;
	}

	@Override
	public SimpleQuery whereText(String fieldName, String text) {
		qb.setTextQuery(fieldName, text);
		return this;
	}

	@Override
	public SimpleQuery whereText(Map<String, String> textFieldMap) {
		qb.setTextQuery(textFieldMap);
		return this;
	}

	@Override
	public SimpleQuery inInt(String fieldName, Collection<? extends Number> values) {
		// inInt and inStr only narrow the element type; both forward to in().
		return in(fieldName, values);
	}

	@Override
	public SimpleQuery inStr(String fieldName, Collection<String> values) {
		return in(fieldName, values);
	}

	@Override
	public SimpleQuery in(String fieldName, Collection<?> values) {
		qb.setInQuery(fieldName, values);
		return this;
	}

	@Override
	public SimpleQuery orderBy(String orderByQuery) {
		qb.setOrderByQuery(orderByQuery);
		return this;
	}

	public SimpleQuery orderBy(OrderStatement orderStatement) {
		// Wraps the one statement in a singleton list and passes it to the setter that
		// orderByStatements also uses.
		qb.setOrderStatements(Collections.singletonList(orderStatement));
		return this;
	}

	public SimpleQuery orderByFields(List<String> orderByFields) {
		qb.setOrderByFields(orderByFields);
		return this;
	}

	public SimpleQuery orderByFields(Map<String, String> orderByMap) {
		qb.setOrderByFields(orderByMap);
		return this;
	}

	public SimpleQuery orderByStatements(List<OrderStatement> orderStatements) {
		qb.setOrderStatements(orderStatements);
		return this;
	}

	public SimpleQuery setIgnoreOrderBy(Boolean flag) {
		// A null flag is treated as false.
		qb.setIgnoreOrderBy(CommonUtils.nullSub(flag, false));
		return this;
	}

	/**
	 * Appends a new query within 'AND' logic
	 * @param appendQuery
	 * @return self
	 */
	@Override
	public SimpleQuery andWhere(String appendQuery) {
		qb.andWhere(appendQuery);
		return this;
	}

	public SimpleQuery andWhere(QueryFilter appendQuery) {
		qb.andWhere(appendQuery);
		return this;
	}

	public SimpleQuery andWhere(QueryWherePart queryWherePart) {
		// Same as where(QueryWherePart): both delegate to qb.andWhere.
		return where(queryWherePart);
	}

	@Override
	public SimpleQuery groupBy(String groupByQuery) {
		qb.setGroupByQuery(groupByQuery);
		return this;
	}

	@Override
	public SimpleQuery select() {
		// Changes nothing; the select fields stay as they are.
		return this;
	}

	/**
	 * Sets a native sql query to be used instead of the entity-based query
	 * @param sqlQuery
	 * @return self
	 */
	public SimpleQuery selectSql(String sqlQuery) {
		// Once native SQL is set, getRecordList takes the native path, getIds and getShortNames
		// throw, and getListMap and getObjectList leave the select fields alone.
		qb.setSqlQuery(sqlQuery);
		return this;
	}

	@Override
	public SimpleQuery select(List<String> fieldNames) {
		qb.setSelectFields(fieldNames);
		return this;
	}

	@Override
	public SimpleQuery select(String fieldNames) {
		qb.setSelectFields(fieldNames);
		return this;
	}

	/**
	 * Adds list of fields to DISTINCT part
	 * @param fieldNames
	 * @return self
	 */
	public SimpleQuery distinct(List<String> fieldNames) {
		// Adds each name separately through setDistinctField. A null list throws
		// NullPointerException.
		fieldNames.forEach(fieldName -> qb.setDistinctField(fieldName));
		return this;
	}

	/**
	 * Adds a field to DISTINCT part
	 * @param fieldName
	 * @return self
	 */
	public SimpleQuery distinct(String fieldName) {
		qb.setDistinctField(fieldName);
		return this;
	}

	/**
	 * Sets linked fields exclude from query
	 * @param skipLinkedFields
	 * @return self
	 */
	public SimpleQuery skipLinkedFields(boolean skipLinkedFields) {
		qb.setSkipLinkedFields(skipLinkedFields);
		return this;
	}

	/**
	 * Sets calculated fields exclude from query
	 * @param skipCalculatedFields
	 * @return self
	 */
	public SimpleQuery skipCalculatedFields(boolean skipCalculatedFields) {
		qb.setSkipCalculatedFields(skipCalculatedFields);
		return this;
	}

	/** Do not select array fields */
	public SimpleQuery skipArrayFields(boolean skipArrayFields) {
		qb.ignoreArrayFields(skipArrayFields);
		return this;
	}

	public SimpleQuery count() {
		// Replaces the select fields with COUNT(1), so getObjectList or getSingleObject then
		// return the count value.
		qb.setSelectFields("COUNT(1)");
		return this;
	}

	public SimpleQuery limit(Pair<Integer, Integer> limitPair) {
		// Takes both bounds as given, without the equality check in limit(Integer, Integer). A
		// null pair throws NullPointerException.
		this.stRowId = limitPair.getLeft();
		this.fnRowId = limitPair.getRight();
		return this;
	}

	/**
	 * Limit row selection from specified rows interval
	 * @param stRowId - first row index
	 * @param fnRowId - last row index (excluded)
	 * @return self
	 */
	public SimpleQuery limit(Integer stRowId, Integer fnRowId) {
		// Equal non-null bounds are rejected. Null bounds are allowed and leave the window open on
		// that side.
		if (stRowId != null && stRowId.equals(fnRowId)) {
			throw new ValidationException("stRowId can't be equals fnRowId (stRowId=" + stRowId + ", fnRowId=" + fnRowId + ")");
		}
		this.stRowId = stRowId;
		this.fnRowId = fnRowId;
		return this;
	}

	/**
	 * Limit row selection for row interval beginning with specified row offset
	 * @param stRowId - first row index (by offset)
	 * @param rowsCount - limit result with maximum count of rows
	 * @return self
	 */
	public SimpleQuery limitWithOffset(Integer stRowId, Integer rowsCount) {
		if (rowsCount != null && rowsCount == 0) {
			throw new ValidationException("rowsCount can't be 0");
		}
		this.stRowId = stRowId;
		// Example: limitWithOffset(20, 10) gives stRowId 20 and fnRowId 30. If either argument is
		// null, fnRowId is null.
		this.fnRowId = !Objects.isNull(stRowId) && !Objects.isNull(rowsCount)
				? stRowId + rowsCount : null;
		return this;
	}

	/**
	 * Sets row limits for the given page
	 * @param pageNumber
	 * @param rowsPerPage
	 * @return self
	 */
	public SimpleQuery page(Integer pageNumber, Integer rowsPerPage) {
		// Pages start at 1: page(3, 25) gives fnRowId 75 and stRowId 50, and page(1, 25) gives
		// 0..25. Null arguments throw on unboxing.
		fnRowId = pageNumber * rowsPerPage;
		stRowId = fnRowId - rowsPerPage;
		return this;
	}

	public SimpleQuery timeout(int timeout) {
		this.queryTimeout = timeout;
		return this;
	}

	@Override
	public SimpleQuery from(Integer entityTypeId) {
		// Gets the entity description from CacheManager and passes it to from(EntityDescription).
		return from(CacheManager.getInstance().getEntityDescription(entityTypeId));
	}

	@Override
	public SimpleQuery from(String tableName) {
		if (qb == null) {
			qb = new QueryBuilder(tableName);
		} else {
			// After the table changes, reloadSelectFields writes the existing select fields and
			// joined field keys back, so the builder rebuilds them against the new source.
			qb.setTableName(tableName);
			reloadSelectFields();
		}
		return this;
	}

	@Override
	public SimpleQuery from(EntityDescription eDescription) {
		if (qb == null) {
			qb = new QueryBuilder(eDescription);
		} else {
			qb.setEntityDescription(eDescription);
			reloadSelectFields();
		}
		return this;
	}

	/** Returns raw count from database, just like in query */
	public Integer getCount() {
		// If text preprocessing returns false, 0 is returned without any database call.
		if (!qb.preProcessTextQuery()) {
			return 0;
		}
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(getWorkspaceId(), qb.getCountQuery(),
				qb.getBindingMap());
		queryDefinition.setQueryTimeout(queryTimeout);
		return DBFactory.getInstance().getCompositeTableDAO().getRecordsCountBySqlQuery(queryDefinition);
	}

	/** Returns aggregate function result from the field set by select() */
	public Integer getAggregateFunction() {
		// Reads the aggregate through the same DAO count method as getCount, so the result comes
		// back as an Integer.
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(getWorkspaceId(),
				qb.getAggregateFunctionQuery(), qb.getBindingMap());
		queryDefinition.setQueryTimeout(queryTimeout);
		return DBFactory.getInstance().getCompositeTableDAO().getRecordsCountBySqlQuery(queryDefinition);
	}

	/** Returns first value from database */
	public Object getSingleObject() {
		// No row window is applied here; the DAO returns a single value from the result.
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(getWorkspaceId(), qb.getQuery(), qb.getBindingMap());
		queryDefinition.setQueryTimeout(queryTimeout);
		return DBFactory.getInstance().getCompositeTableDAO().getSingleObjectBySqlQuery(queryDefinition);
	}

	/** Return first record as EntityDTO */
	public EntityDTO getRecord() {
		return getRecord(QueryType.DEFAULT);
	}

	/**
	 * Return first record
	 * @param queryType
	 * @return first record or null when nothing found
	 */
	@Nullable
	public EntityDTO getRecord(QueryType queryType) {
		// Overwrites the row window with 0..1 to fetch only the first row. The window stays set
		// for later calls on this object.
		stRowId = 0;
		fnRowId = 1;
		List<EntityDTO> entityList = getRecordList(queryType);
		// An empty or null list gives null.
		return !CommonUtils.isEmpty(entityList) ? entityList.get(0) : null;
	}

	public List<EntityDTO> getRecordList() {
		return getRecordList(QueryType.DEFAULT);
	}

	public List<EntityDTO> getRecordList(QueryType queryType) {
		// Native SQL is read as raw maps; otherwise rows are read through ScrollQuery with the
		// entity description.
		if (qb.useNativeQuery()) {
			return getNativeBasedQueryRecordList(queryType);
		}
		return getEntityBasedQueryRecordList(queryType);
	}

	/**
	 * Returns EntityDTO with only SelectFields to set
	 * @param queryType
	 * @return record list
	 */
	private List<EntityDTO> getNativeBasedQueryRecordList(QueryType queryType) {
		List<EntityDTO> recordList = new ArrayList<>();
		// The query type is set before getQuery so that the generated SQL reflects it.
		qb.setQueryType(queryType);
		String sqlQuery = qb.getQuery();

		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(getWorkspaceId(),
				sqlQuery, qb.getBindingMap());
		queryDefinition.setLimit(stRowId, fnRowId);
		queryDefinition.setQueryTimeout(queryTimeout);

		List<Map<String, Object>> mapList = DBFactory.getInstance().getCompositeTableDAO()
				.getMapBySqlQuery(queryDefinition);

		// For queries that are not read-only, each row map is wrapped together with the builder's
		// entity description. For read-only queries, partition alias columns are first
		// recalculated by ScrollQuery, and the DTO is built without a description.
		if (!qb.isReadOnlyQuery()) {
			EntityDescription eDescription = qb.getEntityDescription();
			for (Map<String, Object> map : mapList) {
				recordList.add(new EntityDTO(eDescription, map));
			}
		} else {
			for (Map<String, Object> map : mapList) {
				recordList.add(new EntityDTO(ScrollQuery.recalculatePartitionFields(map, qb.getPartitionAliasMap())));
			}
		}

		return recordList;
	}

	public List<EntityDTO> getEntityBasedQueryRecordList(QueryType queryType) {
		qb.setQueryType(queryType);

		List<EntityDTO> recordList = new ArrayList<>();
		// If text preprocessing returns false, an empty list is returned without touching the
		// database.
		if (!qb.preProcessTextQuery()) {
			return recordList;
		}

		// Example: with no limit set, the window is 0..SELECT_RESULT_MAX_SIZE. With stRowId 100
		// and fnRowId 100 + 3 * MAX, the span is larger than MAX, so finishRow is cut to 100 +
		// MAX.
		Integer startRow = CommonUtils.emptySub(stRowId, 0);
		Integer finishRow = CommonUtils.emptySub(fnRowId, Constants.SELECT_RESULT_MAX_SIZE);
		int expectedRowsCount = finishRow - startRow;
		if (expectedRowsCount > Constants.SELECT_RESULT_MAX_SIZE) {
			finishRow = startRow + Constants.SELECT_RESULT_MAX_SIZE;
		}

		ScrollQuery scrollQuery = new ScrollQuery(qb);
		scrollQuery.limit(startRow, finishRow);

		try {
			scrollQuery.getScroll(qb.getQueryType());
			// The counter check is a second cap on top of the window, so no more than about
			// SELECT_RESULT_MAX_SIZE records are added.
			while(scrollQuery.hasNext() && scrollQuery.getScrollCounter() <= Constants.SELECT_RESULT_MAX_SIZE) {
				recordList.add(scrollQuery.getNext());
			}

			// Logs the fetched count together with the generated SQL when the warn threshold is
			// passed.
			if (scrollQuery.getScrollCounter() > Constants.SELECT_RESULT_WARN_SIZE) {
				log.warn("SELECT_RESULT_WARN_SIZE EXCEEDED: " + scrollQuery.getScrollCounter() + " records fetched by sql:\n" + qb.getQuery());
			}
		} finally {
			// The scroll is closed even when getScroll or getNext throws.
			scrollQuery.close();
		}
		return recordList;
	}

	/**
	 * Sets single select field and returns resultSet for it
	 * All another select fields will be overridden
	 * @param fieldName
	 * @return values of the field
	 */
	public List<Object> getObjectList(String fieldName) {
		// Replaces the builder's select fields with this single field, and the change stays for
		// later calls.
		qb.setSelectFields(Collections.singletonList(fieldName));
		return getObjectList();
	}

	/** Returns single list object for first from set fields */
	public List<Object> getObjectList() {
		// An entity query with no select fields selects the entity's key field, so the list then
		// holds key values.
		if (qb.isSelectFieldsEmpty() && !qb.useNativeQuery()) {
			qb.setSelectFields(qb.getEntityDescription().getKeyFieldName());
		}
		DatabaseQueryDefinition databaseQueryDefinition = new DatabaseQueryDefinition(getWorkspaceId(),
				qb.getQuery(), qb.getBindingMap());
		databaseQueryDefinition.setLimit(stRowId, fnRowId);
		databaseQueryDefinition.setQueryTimeout(queryTimeout);

		return DBFactory.getInstance().getCompositeTableDAO().getListBySQLQuery(databaseQueryDefinition);
	}

	/**
	 * Return list of selected values converted to Integer
	 * @return integer values
	 */
	public List<Integer> getIntegerList() {
		List<Integer> intList = new ArrayList<>();
		List<Object> rawList = getObjectList();
		for (Object obj : rawList) {
			intList.add(CastUtils.getIntegerValue(obj));
		}
		return intList;
	}

	/**
	 * Sets single select field and returns resultSet
	 * @param fieldName
	 * @return integer values of the field
	 */
	public List<Integer> getIntegerList(String fieldName) {
		qb.setSelectFields(Arrays.asList(fieldName));
		return getIntegerList();
	}

	public List<Integer> getIds() {
		// The key field comes from the entity description, so native SQL is rejected before it is
		// looked up.
		if (qb.useNativeQuery())
			throw new IllegalStateException("getIds can't be applied for nativeSqlQuery");
		qb.setSelectFields(qb.getEntityDescription().getKeyFieldName());
		return getIntegerList();
	}

	public List<String> getShortNames() {
		if (qb.useNativeQuery())
			throw new IllegalStateException("getShortNames can't be applied for nativeSqlQuery");
		// If the entity description has no shortName field, this throws IllegalArgumentException
		// naming the table, before the select fields are changed.
		if (!qb.getEntityDescription().hasField(FieldNameConstants.SHORT_NAME)) {
			throw new IllegalArgumentException(String.format("getShortNames: 'shortName' field doesn't registered" +
					" in '%s' EntityType", qb.getEntityDescription().getTableName()));
		}
		qb.setSelectFields(FieldNameConstants.SHORT_NAME);
		return getStringList();
	}

	/**
	 * Sets single select field and returns resultSet
	 * @param fieldName
	 * @return string values of the field
	 */
	public List<String> getStringList(String fieldName) {
		qb.setSelectFields(Arrays.asList(fieldName));
		return getStringList();
	}

	/**
	 * Return list of selected values converted to String
	 * @return string values
	 */
	public List<String> getStringList() {
		List<String> strList = new ArrayList<>();
		List<Object> rawList = getObjectList();
		for (Object obj : rawList) {
			strList.add(CastUtils.getStringValue(obj));
		}
		return strList;
	}

	/** Returns raw generated SQL query */
	public String getQuery() {
		return qb.getQuery();
	}

	public String getQuery(QueryType queryType) {
		qb.setQueryType(queryType);
		return qb.getQuery();
	}

	public List<Map<String, Object>> getMapList() {
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(getWorkspaceId(),
				qb.getQuery(), qb.getBindingMap());
		queryDefinition.setLimit(stRowId, fnRowId);
		queryDefinition.setQueryTimeout(queryTimeout);
		return DBFactory.getInstance().getCompositeTableDAO().getMapBySqlQuery(queryDefinition);
	}

	/** Returns pairs of key value from fields */
	private List<Map<String, Object>> getListMap(String keyFieldName, String valueFieldName) {
		// The names are lowercased so that the same strings pick the columns here and read them
		// back from each row map in the getMap* methods.
		keyFieldName   = CommonUtils.toLowerCase(keyFieldName);
		valueFieldName = CommonUtils.toLowerCase(valueFieldName);

		// Native SQL keeps its own select list, so it must return columns under the lowercased key
		// and value names.
		if (!qb.useNativeQuery()) {
			List<String> selectFields = new ArrayList<String>();
			selectFields.add(keyFieldName);
			selectFields.add(valueFieldName);
			qb.setSelectFields(selectFields);
		}

		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(getWorkspaceId(),
				qb.getQuery(), qb.getBindingMap());
		queryDefinition.setLimit(stRowId, fnRowId);
		queryDefinition.setQueryTimeout(queryTimeout);
		return DBFactory.getInstance().getCompositeTableDAO().getMapBySqlQuery(queryDefinition);
	}

	public Map<Object, Object> getMap(String keyFieldName, String valueFieldName) {
		keyFieldName   = CommonUtils.toLowerCase(keyFieldName);
		valueFieldName = CommonUtils.toLowerCase(valueFieldName);
		// LinkedHashMap keeps the row order. If two rows share a key, the later row's value wins.
		// Null rows are skipped.
		Map<Object, Object> resultMap = new LinkedHashMap<Object, Object>();
		List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
		for (Map<String, Object> currentMap : rawResultList) {
			if (currentMap != null)
				resultMap.put(currentMap.get(keyFieldName), currentMap.get(valueFieldName));
		}
		return resultMap;
	}

	public Map<Integer, Object> getMapIntObj(String keyFieldName, String valueFieldName) {
		keyFieldName   = CommonUtils.toLowerCase(keyFieldName);
		valueFieldName = CommonUtils.toLowerCase(valueFieldName);
		Map<Integer, Object> resultMap = new LinkedHashMap<Integer, Object>();
		List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
		for (Map<String, Object> currentMap : rawResultList) {
			if (currentMap != null)
				resultMap.put(CastUtils.getIntegerValue(currentMap.get(keyFieldName)), currentMap.get(valueFieldName));
		}
		return resultMap;
	}

	public Map<Integer, String> getMapIntStr(String keyFieldName, String valueFieldName) {
		keyFieldName   = CommonUtils.toLowerCase(keyFieldName);
		valueFieldName = CommonUtils.toLowerCase(valueFieldName);
		Map<Integer, String> resultMap = new LinkedHashMap<Integer, String>();
		List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
		for (Map<String, Object> currentMap : rawResultList) {
			if (currentMap != null)
				resultMap.put(CastUtils.getIntegerValue(currentMap.get(keyFieldName)),
						CastUtils.getStringValue(currentMap.get(valueFieldName)));
		}
		return resultMap;
	}

	public Map<Integer, Integer> getMapIntInt(String keyFieldName, String valueFieldName) {
		keyFieldName   = CommonUtils.toLowerCase(keyFieldName);
		valueFieldName = CommonUtils.toLowerCase(valueFieldName);
		Map<Integer, Integer> resultMap = new LinkedHashMap<Integer, Integer>();
		List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
		for (Map<String, Object> currentMap : rawResultList) {
			if (currentMap != null)
				resultMap.put(CastUtils.getIntegerValue(currentMap.get(keyFieldName)),
						CastUtils.getIntegerValue(currentMap.get(valueFieldName)));
		}
		return resultMap;
	}

	public Map<String, String> getMapStrStr(String keyFieldName, String valueFieldName) {
		keyFieldName   = CommonUtils.toLowerCase(keyFieldName);
		valueFieldName = CommonUtils.toLowerCase(valueFieldName);
		Map<String, String> resultMap = new LinkedHashMap<String, String>();
		List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
		for (Map<String, Object> currentMap : rawResultList) {
			if (currentMap != null)
				resultMap.put(CastUtils.getStringValue(currentMap.get(keyFieldName)),
						CastUtils.getStringValue(currentMap.get(valueFieldName)));
		}

		return resultMap;
	}

	/** Return workspace id for executing query */
	private Integer getWorkspaceId() {
		// Uses the entity's workspace when an entity description is set, and otherwise the
		// workspace of the current session.
		EntityDescription eDescription = qb.getEntityDescription();
		if (eDescription != null)
			return eDescription.getWorkspaceId();
		else
			return SessionContextHolder.getWorkspaceId();
	}

	public QueryBuilder getQueryBuilder() {
		// Returns the live builder, not a copy.
		return qb;
	}

	public SimpleQuery setDisplayData(DisplaySearchFields displaySearchFields) {
		qb.setDisplayData(displaySearchFields);
		return this;
	}

	@Deprecated
	public SimpleQuery setDisplayData(Integer displayId, Map<String, Object> queryFieldMap) {
		// Forwards both arguments unchanged to the builder's matching overload.
		qb.setDisplayData(displayId, queryFieldMap);
		return this;
	}

	public SimpleQuery partitionBy(List<String> groupByFields) {
		qb.setPartitionByFields(groupByFields);
		return this;
	}

	public SimpleQuery partitionByAggregate(List<DisplayFieldAggregation> aggregateFunctions) {
		qb.setPartitionByAggregates(aggregateFunctions);
		return this;
	}

	private void reloadSelectFields() {
		// Acts only when there are select or joined fields. It merges the select fields, followed
		// by the joined field keys, into a new list and sets that list back; if both are empty,
		// the builder is left unchanged.
		if (!qb.isSelectFieldsEmpty() || !qb.isJoinedFieldsEmpty()) {
			List<String> selectFields = new ArrayList<>();
			selectFields.addAll(qb.getSelectFields());
			selectFields.addAll(qb.getJoinedFieldKeys());
			qb.setSelectFields(selectFields);
		}
	}

}

package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.database.BindingUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class ScrollQuery implements IQuery {

	private static final String BAD_LIMIT_PARAMETERS = "Bad limit settings: startRowId=%s, finishRowId=%s";

	private static final Log log = Log.getLogger(ScrollQuery.class);

	private QueryBuilder qb;

	private Integer stRowId = null;
	private Integer fnRowId = null;

	/**
	 * The default timeout is read once when the object is built; timeout(int) overrides it for
	 * this query only.
	 */
	private Integer queryTimeout = SystemProperties.getInstance().getDbQueryTimeout();

	private ScrollableResults results;

	private Session session;

	private long scrollCounter = 0;

	private List<String> allSelectedFields;

	private boolean isReadOnly = false;

	public ScrollQuery() {
		this.qb = new QueryBuilder();
	}

	public ScrollQuery(QueryBuilder queryBuilder) {
		this.qb = queryBuilder;
	}

	public ScrollQuery(String tableName) {
		this.qb = new QueryBuilder(tableName);
	}

	@Override
	public ScrollQuery select() {
		return this;
	}

	/**
	 * Устанавливает запрос {@code sqlQuery}.
	 *
	 * @param sqlQuery Строка запроса. Должна иметь форму {@code SELECT fld1 fld1, fld2 fld2 FROM...}
	 */
	public ScrollQuery selectSql(String sqlQuery) {
		return this.selectSql(sqlQuery, new ArrayList<>());
	}

	public ScrollQuery selectSql(String sqlQuery, List<String> selectFields) {
		// Duplicate names would make the name-to-value map lose columns, so they are rejected up
		// front.
		if (CommonUtils.checkDuplicates(selectFields)) {
			throw new IllegalArgumentException("ScrollQuery.selectSql(String sqlQuery, List<String> selectFields): selectFields contains duplicate fields: " + selectFields);
		}
		qb.setSqlQuery(sqlQuery);
		allSelectedFields = selectFields;
		return this;
	}

	@Override
	public ScrollQuery select(List<String> fieldNames) {
		qb.setSelectFields(fieldNames);
		return this;
	}

	@Override
	public ScrollQuery select(String fieldNames) {
		qb.setSelectFields(fieldNames);
		return this;
	}

	public ScrollQuery skipLinkedFields(boolean skipLinkedFields) {
		qb.setSkipLinkedFields(skipLinkedFields);
		return this;
	}

	public ScrollQuery skipCalculatedFields(boolean skipCalculatedFields) {
		qb.setSkipCalculatedFields(skipCalculatedFields);
		return this;
	}

	public ScrollQuery skipArrayFields(boolean skipArrayFields) {
		qb.ignoreArrayFields(skipArrayFields);
		return this;
	}

	@Override
	public ScrollQuery from(Integer entityTypeId) {
		return from(CacheManager.getInstance().getEntityDescription(entityTypeId));
	}

	@Override
	public ScrollQuery from(String tableName) {
		return from(CacheManager.getInstance().getEntityDescription(tableName));
	}

	@Override
	public ScrollQuery from(EntityDescription eDescription) {
		// The no-argument constructor always sets qb, so a new builder here matters only when a
		// null builder was passed in.
		if (qb == null) {
			qb = new QueryBuilder(eDescription);
		} else {
			qb.setEntityDescription(eDescription);
		}
		return this;
	}

	@Override
	public ScrollQuery orderBy(String orderByQuery) {
		qb.setOrderByQuery(orderByQuery);
		return this;
	}

	public ScrollQuery orderByFields(List<String> orderByFields) {
		qb.setOrderByFields(orderByFields);
		return this;
	}

	public ScrollQuery orderByFields(Map<String, String> orderByMap) {
		qb.setOrderByFields(orderByMap);
		return this;
	}

	public ScrollQuery setIgnoreOrderBy(Boolean flag) {
		qb.setIgnoreOrderBy(flag);
		return this;
	}

	@Override
	public ScrollQuery andWhere(String appendQuery) {
		qb.andWhere(appendQuery);
		return this;
	}

	@Override
	public ScrollQuery groupBy(String groupByQuery) {
		qb.setGroupByQuery(groupByQuery);
		return this;
	}

	/**
	 * Непосредственно перед выполнением запроса устанавливает диапазон выборки.
	 * SQL-Аналог: LIMIT/OFFSET
	 *
	 * @param limitPair - Пара из двух элементов: первый указывает начиная от какой строки,
	 *                  второй место какую строки надо прекратить выборку.
	 *                  Если {@code limitPair.left} равен null, то выборка начинается с 0-ой записи.
	 *                  Если {@code limitPair.right} равен null, то выборка идёт до последней записи таблицы.
	 */
	public ScrollQuery limit(Pair<Integer, Integer> limitPair) {
		return limit(limitPair.getLeft(), limitPair.getRight());
	}

	/**
	 * Непосредственно перед выполнением запроса устанавливает диапазон выборки
	 * @param stRowId Номер строки, начиная с которой идёт выборка (включительно)
	 * @param fnRowId Номер строки, на которой заканчивается выборка (исключительно)
	 */
	public ScrollQuery limit(Integer stRowId, Integer fnRowId) {
		// A start equal to the finish is allowed and gives an empty range; either bound may be
		// null to leave that side open.
		if (stRowId != null && fnRowId != null && stRowId > fnRowId) {
			throw new IllegalArgumentException(String.format(BAD_LIMIT_PARAMETERS, stRowId, fnRowId));
		}
		this.stRowId = stRowId;
		this.fnRowId = fnRowId;
		return this;
	}

	public ScrollQuery limitWithOffset(Integer stRowId, Integer rowsCount) {
		// A null stRowId or rowsCount fails here on unboxing, unlike limit, which accepts nulls.
		return limit(stRowId, stRowId + rowsCount);
	}

	/**
	 * Переопределяет дефолтное значение таймаута выполнения запроса, в секундах
	 * @param timeout - таймаут, в секундах
	 */
	public ScrollQuery timeout(int timeout) {
		this.queryTimeout = timeout;
		return this;
	}

	/**
	 * Возвращает scroll объект, представляющий из себя курсор по результатам запроса.
	 */
	public ScrollQuery getScroll() {
		return getScroll(QueryType.DEFAULT);
	}

	public ScrollQuery getScroll(QueryType queryType) {
		qb.setQueryType(queryType);
		// When preprocessing rejects the query, no session is opened and results stays null, so
		// hasNext returns false at once and close has nothing to release.
		if (!qb.preProcessTextQuery()) {
			results = null;
			return this;
		}
		String sqlQuery = qb.getQuery();
		// For a native query the field names come only from selectSql, so they must list the
		// selected columns in order; getNext pairs names with row values by position.
		if (!qb.useNativeQuery()) {
			allSelectedFields = qb.getAllSelectedFields();
			if (CommonUtils.isEmpty(allSelectedFields)) {
				throw new IllegalStateException("Невозможно определить поля выборки.");
			}
		}
		isReadOnly = qb.isReadOnlyQuery();
		try {
			SessionFactory sf = HibernateUtil.getSessionFactory(qb.getWorkspaceId());
			session = sf.openSession();
			setExtraFloatDigits(queryType);
			// extra_float_digits is a session setting, so it must run on this session before the
			// select; a new session would not see it.
			NativeQuery query = session.createNativeQuery(sqlQuery).setTimeout(queryTimeout);
			BindingUtils.setBingingParameters(query, qb.getBindingMap());
			if (stRowId != null) {
				query.setFirstResult(stRowId);
			}
			if (fnRowId != null) {
				// Checked again here because the limit fields can change after limit() validated
				// them; a negative max would otherwise reach the query.
				if (stRowId != null && fnRowId < stRowId) throw new IllegalArgumentException(String.format(BAD_LIMIT_PARAMETERS, stRowId, fnRowId));
				// Row bounds are start inclusive and finish exclusive, so the page size is the
				// difference; for example stRowId=10 and fnRowId=25 skip 10 rows and return 15.
				query.setMaxResults(fnRowId - CommonUtils.nullSub(stRowId, 0));
			}
			ExecutionTimer timer = new ExecutionTimer(getClass(), "DBQUERY", ExecutionTimer.QUERY_THRESHOLD);
			timer.setInfo(sqlQuery);
			// Forward-only with the cache ignored keeps the scroll to one pass over the cursor, so
			// records must be read in order through hasNext/getNext.
			results = query.setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.FORWARD_ONLY);
			timer.stop();
			return this;
		} catch (Exception e) {
			logExecutionDetails(sqlQuery, qb.getBindingMap(), qb.getWorkspaceId(), e);
			ExceptionUtils.printStackTrace(e);
			if (session != null && session.isOpen()) {
				session.close();
			}
			throw SQLExceptionUtils.normalizeSelectException(e, sqlQuery);
		}
	}

	/**
	 * Используется после построения scroll объекта {@code getScroll()}, позволяет переходить от записи к записи.
	 * @return {@code true} если запись получена успешно
	 */
	public boolean hasNext() {
		if (results == null) {
			return false;
		}
		boolean result = results.next();
		// Reaching the end closes the cursor and session, so a caller that reads every row needs
		// no close call; one that stops early must call close itself.
		if (!result) {
			close();
		}
		return result;
	}

	public EntityDTO getNext() {
		// Valid only after hasNext returned true; the row array and allSelectedFields must have
		// matching order and length.
		Object[] mapList = results.get();
		Map<String, Object> fieldMap = CastUtils.toMap(allSelectedFields, mapList);
		// каждые 20 записей сбрасываем и очищаем сессию, чтобы не захламлять её
		if ((++scrollCounter) % 20 == 0) {
			session.flush();
			session.clear();
		}
		// Only a read-only query has partition aliases mapped back to original field names, and
		// its EntityDTO is built without the entity description.
		if (!isReadOnly)
			return new EntityDTO(qb.getEntityDescription(), fieldMap);
		return new EntityDTO(recalculatePartitionFields(fieldMap, qb.getPartitionAliasMap()));
	}

	/**
	 * Переводит поля разделов, переименованные в запросе в псевдонимы, обратно в оригинальные имена
	 * согласно {@code partitionAliasMap}.
	 * */
	public static Map<String, Object> recalculatePartitionFields(final Map<String, Object> fieldData, final Map<String, String> partitionAliasMap) {
		if (MapUtils.isEmpty(partitionAliasMap)) return fieldData;
		final Map<String, Object> recalculatedFields = new HashMap<>();
		// An exact alias match wins; otherwise a name with the "_$_" marker is rewritten by
		// substring, and any other name is kept unchanged.
		fieldData.forEach((k, v) -> {
			if (partitionAliasMap.containsKey(k)) recalculatedFields.put(partitionAliasMap.get(k), v);
			else if (!k.contains("_$_")) recalculatedFields.put(k, v);
			else recalculatedFields.put(getOriginalPartitionName(k, partitionAliasMap), v);
		});
		return recalculatedFields;
	}

	private static String getOriginalPartitionName(final String fieldName, final Map<String, String> partitionAliasMap) {
		for (final Map.Entry<String, String> partitionAlias : partitionAliasMap.entrySet()) {
			// The first alias found in the name is replaced, and HashMap-style iteration order
			// decides which alias wins when several match.
			if (fieldName.contains(partitionAlias.getKey())) return fieldName.replace(partitionAlias.getKey(), partitionAlias.getValue());
		}
		return fieldName;
	}

	public void close() {
		// Close is safe to call twice and before getScroll, because it checks that the session
		// exists and is still open.
		if (session != null) {
			if (session.isOpen()) {
				if (results != null) {
					results.close(); // можно не закрывать результ, но лучше делать это явно
				}
				session.close();
			}
		}
	}

	/**
	 * Возвращает значение счетчика, показывающее сколько записей уже вернулось из запроса.
	 * Соответственно, актуально только до объекта ScrollQuery (из ф-и {@code getScroll})
	 */
	public long getScrollCounter() {
		return scrollCounter;
	}

	@Override
	public ScrollQuery where(String whereQuery) {
		qb.setWhereQuery(whereQuery);
		return this;
	}

	@Override
	public ScrollQuery where(QueryWherePart queryWherePart) {
		qb.andWhere(queryWherePart);
		return this;
	}

	@Override
	public ScrollQuery whereText(String fieldName, String text) {
		qb.setTextQuery(fieldName, text);
		return this;
	}

	@Override
	public ScrollQuery whereText(Map<String, String> textFieldMap) {
		qb.setTextQuery(textFieldMap);
		return this;
	}

	@Override
	public ScrollQuery inInt(String fieldName, Collection<? extends Number> values) {
		return in(fieldName, values);
	}

	@Override
	public ScrollQuery inStr(String fieldName, Collection<String> values) {
		return in(fieldName, values);
	}

	@Override
	public ScrollQuery in(String fieldName, Collection<?> values) {
		qb.setInQuery(fieldName, values);
		return this;
	}

	/**
	 * Устанавливает в связывающих параметрах значение, соответствующее имени параметра в запросе.
	 * @param paramName имя параметра в запросе
	 * @param paramValue значение
	 */
	public ScrollQuery bind(String paramName, Object paramValue) {
		qb.addBinding(paramName, paramValue);
		return this;
	}

	/**
	 * Устанавливает в связывающих параметрах значение, соответствующее имени параметра в запросе.
	 * Отличается от {@code bind(String paramName, Object paramValue)}
	 * тем, что дополнительно уточняет тип значения
	 */
	public ScrollQuery bind(String paramName, Object paramValue, SystemDataType dataType) {
		qb.addBinding(paramName, new TypedValue(dataType, paramValue));
		return this;
	}

	/**
	 * Устанавливает в связывающих параметрах значения, соответствующие имени параметра в запросе.
	 * Используется когда поле - массив.
	 * Тип значений задаётся параметром {@code dataType}
	 * @param paramName имя параметра в запросе
	 * @param paramValues значения
	 */
	public ScrollQuery bind(String paramName, Collection<Object> paramValues, SystemDataType dataType) {
		qb.addBinding(paramName, new TypedValueArray(dataType, paramValues));
		return this;
	}

	/**
	 * Устанавливает в связывающих параметрах значения из {@code bindingMap}
	 */
	public ScrollQuery bind(Map<String, Object> bindingMap) {
		if (bindingMap != null) {
			bindingMap.forEach((k, v) -> qb.addBinding(k, v));
		}
		return this;
	}

	private static void logExecutionDetails(String sqlQuery, Map<String, Object> bindingMap, Integer workspaceId, Exception e) {
		log.error("FAILED TO EXEC SQL Query:\n" +
			sqlQuery + "\n" +
			"bindings:\n" +
			getBindingMapAsString(bindingMap) + "\n" +
			"workspaceId: " + workspaceId + "\n" +
			ExceptionUtils.getCauseMessage(e));
	}

	private static String getBindingMapAsString(Map<String, Object> bindingMap) {
		List<String> bindings = new ArrayList<>();
		// Each binding is shown with its runtime class so that type mismatches can be seen in the
		// failure log.
		bindingMap.forEach((k, v) -> {
			bindings.add(k + "=" + v + " (" + ((v != null) ? v.getClass().getName() : "null !!!") + ")");
		});
		return String.join("\n", bindings);
	}


	/*
		Заменяет на сессии значение extra_float_digits на extra_float_digits = 0
		для возможности дальнейшего распознования double при построении комбобоксов, хранящих в себе значения типа double
	*/
	private void setExtraFloatDigits(QueryType queryType) {
		// The setting applies only to display queries that contain double-valued comboboxes; other
		// queries keep the session default.
		if (QueryType.DEFAULT_DISPLAY.equals(queryType) && qb.containsComboboxDouble()) session.createNativeQuery("set extra_float_digits = 0").executeUpdate();
	}
}

package ru.ip.server.database;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;

/**
 * Структура для хранения данных SQL-запроса с параметрами
 */
public class DatabaseQueryDefinition {
	// константы
	private static final String START_ROW_EQUALS_FINISH_ROW_ERROR = "startRow can't be equals finishRow (startRow=%s, finishRow=%s)";
	
	// данные
	private final Integer workspaceId;
	private final String sqlQuery;
	private final Map<String, Object> bindings;
	private Integer startRow;
	private Integer count;
	// таймаут запроса
	private Integer queryTimeout;

	/**
	 * Простое выполнение запроса
	 * @param workspaceId		рабочая область
	 * @param sqlQuery			SQL-строка
	 */
	public DatabaseQueryDefinition(Integer workspaceId, String sqlQuery) {
		// Each instance built without bindings gets its own fresh, empty, mutable map.
		this(workspaceId, sqlQuery, new HashMap<>());
	}

	/**
	 * Выполнение запроса с параметрами, ограничение выборки по умолчанию
	 * @param workspaceId		рабочая область
	 * @param sqlQuery			SQL-строка
	 * @param bindings			параметры запроса для подстановки
	 */
	public DatabaseQueryDefinition(Integer workspaceId, String sqlQuery, Map<String, Object> bindings) {
		this.workspaceId = workspaceId;
		this.sqlQuery = sqlQuery;
		this.bindings = bindings;
		this.startRow = 0;
		// By default the window starts at row 0 and spans the full row limit.
		this.count = Constants.SELECT_RESULT_MAX_SIZE;
		this.queryTimeout = SystemProperties.getInstance().getDbQueryTimeout();
	}

	/**
	 * Выполнение запроса с параметрами и ограничением выборки
	 * @param workspaceId		рабочая область
	 * @param sqlQuery			SQL-строка
	 * @param bindings			параметры запроса для подстановки
	 * @param startRow			начальная строка для курсора
	 * @param finishRow			конечная строка для курсора
	 */
	public DatabaseQueryDefinition(Integer workspaceId, String sqlQuery, Map<String, Object> bindings, Integer startRow, Integer finishRow) {
		this.workspaceId = workspaceId;
		this.sqlQuery = sqlQuery;
		this.bindings = bindings;
		// The limit goes through setLimit, so null bounds get the same defaults and the same check
		// as in later calls.
		setLimit(startRow, finishRow);
		this.queryTimeout = SystemProperties.getInstance().getDbQueryTimeout();
	}

	/**
	 * Получение идентификатора рабочей области
	 * @return	идентификатор рабочей области
	 */
	public Integer getWorkspaceId() {
		return workspaceId;
	}

	/**
	 * Получение SQL-запроса
	 * @return	строка SQL-запроса
	 */
	public String getSqlQuery() {
		return sqlQuery;
	}

	/**
	 * Получение параметров запроса
	 * @return	коллекция параметров запроса
	 */
	public Map<String, Object> getBindings() {
		return bindings;
	}

	/**
	 * Получение начальной строки чтения
	 * @return	начальная строка
	 */
	public Integer getStartRow() {
		return startRow;
	}

	/**
	 * Получение количества читаемых записей
	 * @return	количество записей для чтения
	 */
	public Integer getCount() {
		return count;
	}

	/**
	 * Получение таймаута
	 * @return	таймаут выполнения запроса
	 */
	public Integer getQueryTimeout() {
		return queryTimeout;
	}

	/**
	 * Установка таймаута
	 * @param queryTimeout	таймаут выполнения запроса
	 */
	public void setQueryTimeout(Integer queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	/**
	 * Установка ограничений выборки
	 * @param startRow	начальная строка
	 * @param finishRow	конечная строка
	 */
	public void setLimit(Integer startRow, Integer finishRow) {
		// разбор на StartRow и Count
		startRow = CommonUtils.emptySub(startRow, 0);
		// With no finish row the window ends at the row-limit constant, so count becomes that
		// limit minus startRow; for example startRow 10 gives count SELECT_RESULT_MAX_SIZE - 10.
		finishRow = CommonUtils.emptySub(finishRow, Constants.SELECT_RESULT_MAX_SIZE);
		// общая установка
		setStartRowWithCount(startRow, finishRow - startRow);
	}

	/**
	 * Установка ограничений выборки
	 * @param count		количество записей
	 * @param startRow	начальная строка
	 */
	public void setStartRowWithCount(Integer startRow, Integer count) {
		// общая установка
		this.startRow = CommonUtils.emptySub(startRow, 0);
		// A null count, or one above the row limit, is clamped to the limit rather than rejected,
		// so a caller cannot read more rows than the limit in one query.
		if (count == null || count > Constants.SELECT_RESULT_MAX_SIZE) {
			this.count = Constants.SELECT_RESULT_MAX_SIZE;
		} else if (count < 1) {
			// A count of zero or less means finishRow was not after startRow; both values in the
			// message are startRow, since finishRow is not passed in here.
			throw new ValidationException(String.format(START_ROW_EQUALS_FINISH_ROW_ERROR, startRow, startRow));
		} else {
			this.count = count;
		}
	}

	@Override
	public String toString() {
		return 	"workspaceId=" + workspaceId + "\n" +
				"sqlQuery=" + sqlQuery + "\n" +
				"bindings=" + bindings + "\n" +
				"startRow=" + startRow + ", count=" + count + "\n" +
				"queryTimeout=" + queryTimeout;
	}
}

/*
 * Shared string pieces and fixed lists used to build SQL text: clause keywords, markers, alias and
 * partition separators, special field names, lists of reserved words and aggregate functions, and
 * a map from data type to array table. Every field is static and final. The lists and the map are
 * wrapped as unmodifiable, so a call that tries to add or remove an entry throws instead of
 * changing the shared value. ARRAY_FIELD_MARKER is the only value worked out at class load, by
 * passing its text through CommonUtils.toSystemCase. The private constructor means nothing creates
 * an instance.
 */
package ru.ip.server;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.utils.CommonUtils;

// Константы строкового представления запросов
public class SQLConstants {
    // Префикс представлений
    public static final String VIEW_PREFIX = "v_";

    // Маркер вставки таблиц на значения
    public static final String DB_QUERY_MARKER = "DBQUERY";
    /**
     * Plain alias names, kept as constants so that every use writes the same text.
     */
    public static final String WRAP_GROUP_BY_ALIAS = "__base_qry";
    public static final String ARRAY_TABLE_SUBQUERY_ALIAS = "arrtbl";

    // Зарезервированные слова
    public static final List<String> SQL_RESERVED_WORDS =
            Collections.unmodifiableList(Arrays.asList(
                    "or",
                    "and",
                    "not",
                    "like",
                    "in",
                    "is",
                    "null",
                    "select",
                    "from",
                    "join",
                    "where",
                    "on",
                    "upper",
                    "lower",
                    "sum",
                    "min",
                    "max",
                    "count",
                    "avg",
                    "desc",
                    "asc",
                    "inner",
                    "left",
                    "right",
                    "if",
                    "else",
                    "case",
                    "true",
                    "false",
                    "by",
                    "group",
                    "order",
                    "limit",
                    "lock",
                    "for",
                    "insert",
                    "update",
                    "set",
                    "index",
                    "union",
                    "drop",
                    "create",
                    "having",
                    "type",
                    "concat",
                    "parent",
                    "undefined",
                    "exec",
                    "within",
                    "exists",
                    "abs",
                    "alter",
                    "aggregate",
                    "alias",
                    "analyze",
                    "begin",
                    "cascade",
                    "integer",
                    "double",
                    "number",
                    "timestamp",
                    "char",
                    "clob",
                    "close",
                    "collate",
                    "commit",
                    "connect",
                    "drop",
                    "end",
                    "for",
                    "having",
                    "delete",
                    "lower",
                    "upper",
                    "rollback",
                    "transaction",
                    "trigger",
                    "type",
                    "varchar",
                    "authorization",
                    "data",
                    "user"));

    // Маркер для массивоподобных полей
    public static final String ARRAY_FIELD_MARKER = CommonUtils.toSystemCase("#ARRAY:");
    /**
     * This marker differs from JOINED_FIELD_SEP_CHAR further down ("->" here, "." there), so the
     * two must not be swapped.
     */
    public static final String JOINED_FIELD_MARKER = "->";

    // Префиксы для внутренних таблиц выборки по партициям
    public static final String PARTITION_GROUP_SEP_CHAR = "$$";
    /**
     * The group separator is the tag separator doubled, so any text holding "$$" also holds "$";
     * code that splits on these has to test the two-character form first to tell them apart.
     */
    public static final String PARTITION_TAG_SEP_CHAR = "$";
    /**
     * The prefix and suffix are two different literals, so the start and the end of an alias can
     * each be found on their own.
     */
    public static final String PARTITION_ALIAS_PREFIX = "_s_a_";
    public static final String PARTITION_ALIAS_SUFFIX = "_e_a_";

    // Ключевые слова сортировки
    public static final String ORDER_BY_ASC = "asc";
    /**
     * Lowercase, the same as the "asc" and "desc" entries in SQL_RESERVED_WORDS.
     */
    public static final String ORDER_BY_DESC = "desc";

    // Имена полей для группировки
    public static final String GROUP_SIZE_FIELD_NAME = "_$_group_size";
    /**
     * Both names start with "_$_".
     */
    public static final String GROUP_ROW_FIELD_NAME = "_$_group_row";

    // Служебные символы
    public static final String SELECT_ALL_FIELDS = "*";
    public static final String BATCH = "batch";
    public static final String DELETE = "DELETE ";
    /**
     * TRUE_QUERY and DEFAULT_QUERY hold the same "1=1" text, which holds for every row, while
     * "0=1" holds for none; either can stand where a condition is required.
     */
    public static final String TRUE_QUERY = "1=1";
    public static final String FALSE_QUERY = "0=1";
    public static final String DEFAULT_QUERY = "1=1";
    /**
     * FROM, GROUP_BY, LEFT_JOIN, ORDER_BY, WHERE and UNION_ALL start with a newline and end in a
     * space, so they can be appended straight after earlier text; SELECT and DELETE carry only the
     * trailing space, so they begin the text.
     */
    public static final String FROM = "\n FROM ";
    public static final String GROUP_BY = "\n GROUP BY ";
    public static final String ISNULL_QUERY = "=NULL";
    public static final String LEFT_JOIN = "\n LEFT JOIN ";
    public static final String ORDER_BY = "\n ORDER BY ";
    public static final String SELECT = "SELECT ";
    public static final String JOINED_FIELD_SEP_CHAR = ".";
    public static final String UNION_ALL = "\n UNION ALL \n";
    public static final String WHERE = "\n WHERE ";

    /**
     * Assigned once in the static block below; only INTEGER and STRING have entries, so get
     * returns null for any other type.
     */
    public static final Map<SystemDataType, String> ARRAY_TABLE_MAP;

    // Значение будет добавлено в виде поля материализованной связи
    // Например: materializedfield__stored_value
    public static final String STORED_VALUE_FIELD_SUFFIX = "__stored_value";

    // Значение будет добавлено в виде поля материализованной связи
    // Например: materializedfield__display_value
    public static final String DISPLAY_VALUE_FIELD_SUFFIX = "__display_value";

    // SQL Агригатные функции
    public static final List<String> SQL_AGGREGATE_FUNCTIONS =
            Collections.unmodifiableList(Arrays.asList("avg", "count", "min", "max", "sum", "first", "last", "round"));

    static {
        // Filled as an ordinary HashMap first, because the unmodifiable wrapper applied at the end
        // rejects put.
        Map<SystemDataType, String> arrayTableMap = new HashMap<>();
        arrayTableMap.put(SystemDataType.INTEGER, "system.ipintegerarray");
        arrayTableMap.put(SystemDataType.STRING, "system.ipstringarray");
        ARRAY_TABLE_MAP = Collections.unmodifiableMap(arrayTableMap);
    }

    /**
     * Private so that the class is used only through its static fields.
     */
    private SQLConstants() {}
}

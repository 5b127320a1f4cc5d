package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class SQLUtils {

    private static final Log log = Log.getLogger(SQLUtils.class.getName());
    /**
     * Паттерн для выбора элементов привязки параметров в запросе
     * пример: (:param1, :param2), =:param1
     */
    private static final Pattern BINDING_PARAMETERS_PATTERN = Pattern.compile("([=( ]+:[\\w]+)");

    private SQLUtils() {
        // Throwing here stops instantiation even through reflection, since the class holds only
        // static helpers.
        throw new IllegalStateException("SQLUtils");
    }

    /**
     * Возвращает запрос SQL для добавления условия к основному запросу
     * поддерживает преобразование булевых условий в "0=1" / "1=1" запросы
     *
     * @param baseQuery основной запрос
     * @param restrictQuery дополнительное условие
     * @return объединенное условие
     */
    public static String appendQuery(String baseQuery, String restrictQuery) {
        // An empty base or restriction falls back to "1=1", so appendQuery(null, "a=1") returns
        // "a=1" unchanged.
        baseQuery = normalizeBooleanQuery(CommonUtils.emptySub(baseQuery,
                "1=1"));
        restrictQuery = normalizeBooleanQuery(CommonUtils.emptySub(restrictQuery,
                "1=1"));
        // проверка на True/True
        if ("1=1".equals(baseQuery)) {
            return restrictQuery;
        }
        if ("1=1".equals(restrictQuery)) {
            return baseQuery;
        }
        // проверка на False/True, True/False
        if ("0=1".equals(baseQuery)
                || "0=1".equals(restrictQuery)) {
            return "0=1";
        }
        return "(" + baseQuery + ") AND (" + restrictQuery + ")";
    }

    /**
     * Возвращает запрос SQL для добавления условий к основному запросу
     *
     * @param baseQuery основной запрос
     * @param appendQueryList дополнительные условия
     * @return объединенное условие
     */
    public static String appendQuery(String baseQuery, Collection<String> appendQueryList) {
        if (!CommonUtils.isEmpty(appendQueryList)) {
            // Убираем дублирование условий, сохраняя порядок
            Set<String> uniqueQueryParts = new LinkedHashSet<>(appendQueryList);
            return appendQuery(baseQuery, "(" + StringUtils.join(uniqueQueryParts, ") and (") + ")");
        }
        return baseQuery;
    }

    /**
     * Метод формирует запрос, в котором все части запроса связаны конъюнкцией условий(логическое "И")
     *
     * @param queryParts list of query parts
     * @return выражение, представляющее собой конъюнкцию частей запроса
     */
    public static String joinQueryPartsByAnd(Collection<String> queryParts) {
        if (CommonUtils.isEmpty(queryParts)) {
            // Returns null for an empty input, whereas appendQuery returns the base query in that
            // case.
            return null;
        }
        return "(" + StringUtils.join(queryParts, ") and (") + ")";
    }

    /**
     * Добавляет условие whereSql к sql запросу, если он еще не содержит условий
     *
     * @param baseSql - исходный запрос
     * @param whereSql дополнительный фильтр
     * @return запрос с условием или исходный, если он уже содержал ключ WHERE
     */
    public static String concatSql(String baseSql, String whereSql) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseSql);
        // Only the exact "\n WHERE " form written below is detected. A WHERE spelled any other way
        // in baseSql is not seen, and a second one gets appended.
        if (baseSql.contains("\n WHERE ")) {
            log.warn("Query '" + baseSql + "' already contains WHERE keyWord. whereSql: " + whereSql + " ignored.");
        } else {
            sb.append("\n WHERE ").append(whereSql);
        }
        return sb.toString();
    }

    /**
     * Формирует строку ORDER BY для заданной последовательности значений.
     * Если какое-то значение отсутствует, то поместит его последним
     *
     * Пример:
     *<pre>
     *
     * String orderByClause = createOrderByCase("CONFIG_TYPE",
     *              Arrays.asList(1, 2, 3));
     *
     * orderByClause содержит CASE \n WHEN CONFIG_TYPE=1 THEN 1
     *                              \n WHEN CONFIG_TYPE=2 THEN 2
     *                              \n WHEN CONFIG_TYPE=3 THEN 3
     *                              \n ELSE 9999
     *                              \n END
     *
     *</pre>
     *
     * @param fieldName Имя поля в базе данных
     * @param values массив значений в порядке приоритета
     * @return Выражение для запроса, определяющее порядок сортировки
     */
    public static String createOrderByCase(String fieldName, List<Integer> values) {
        return createOrderByCase(fieldName, values, SystemDataType.INTEGER, false);
    }

    /**
     * Формирует строку ORDER BY для заданной последовательности значений.
     * Если какое-то значение отсутствует, то поместит его последним
     *
     * Пример:
     *<pre>
     *
     * String orderByClause = createOrderByCase("CONFIG_TYPE",
     *              Arrays.asList("geo_url","geo_group","ip_url"), SystemDataType.STRING, true);
     *
     * orderByClause содержит
     *                CASE
     *                   WHEN CONFIG_TYPE is NULL THEN 0
     *                   WHEN CONFIG_TYPE='geo_url' THEN 1
     *                   WHEN CONFIG_TYPE='geo_group' THEN 2
     *                   WHEN CONFIG_TYPE='ip_url' THEN 3
     *                   ELSE 9999
     *                 END
     *</pre>
     *
     * @param fieldName Имя поля в базе данных
     * @param values массив значений в порядке приоритета
     * @param systemDataType Тип данных values
     * @param nullsFirst Если true, то null значения поставить первыми
     * @return Выражение для запроса, определяющее порядок сортировки
     */
    public static <T> String createOrderByCase(String fieldName, List<T> values, SystemDataType systemDataType, boolean nullsFirst) {
        if (CommonUtils.isEmpty(values)) {
            return null;
        }
        // Only STRING values are quoted and escaped. Other types are appended as their toString.
        String quote = "";
        if (SystemDataType.STRING.equals(systemDataType)) {
            quote = "'";
        }
        // Listed values are ranked 1..n in list order, NULL gets 0 when nullsFirst is set, and
        // every other value gets 9999, so it sorts last.
        StringBuilder sb = new StringBuilder("CASE \n");
        if (nullsFirst) {
            sb.append(" WHEN ").append(fieldName).append(" is NULL THEN 0").append(" \n");
        }
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (!quote.isEmpty()) {
                value = CommonUtils.escapeSql(String.valueOf(value));
            }
            sb.append(" WHEN ").append(fieldName).append("=").append(quote).append(value).append(quote).append(" THEN ").append(i + 1).append(" \n");
        }
        sb.append("ELSE 9999 \n");
        sb.append("END");

        return sb.toString();
    }

    /**
     * то же самое, что и equal(String fieldName, SystemDataType sdp, Object fieldValue)
     *
     * @param eField поле entity
     * @param fieldValue значение поля запроса
     * @return sql выражение для запроса к базе данных
     */
    public static String equal(EntityField eField, Object fieldValue) {
        if (eField == null) {
            throw new IllegalArgumentException("eField is NULL");
        }
        return equal(eField.getFieldName(), eField.getSystemDataType(), fieldValue);
    }

    /**
     * Проверка эквивалентности
     * Если значение поля = NULL (т.е. fieldValue = "NULL"
     * или "=NULL" или "<>NULL" то формируется соответсвующий запрос
     * sql поле=значение или sql поле is NULL или sql поле is NOT NULL
     * Если тип поля SystemDataType.INTEGER, SystemDataType.DOUBLE или SystemDataType.BOOLEAN
     * то не помещаем значение в кавычки
     *
     * @param fieldName имя поля в виде имя свойства bean
     * @param sdp тип поля
     * @param fieldValue значение поля
     * @return Sql выражение
     */
    public static String equal(String fieldName, SystemDataType sdp, Object fieldValue) {
        StringBuilder sb = new StringBuilder();
        if (fieldValue == null) {
            sb.append(fieldName).append(" IS NULL");
            return sb.toString();
        }
        String upperFieldValueStr = CommonUtils.toUpperCase(fieldValue.toString());
        if (("NULL".equals(upperFieldValueStr)) || ("=NULL".equals(upperFieldValueStr))) {
            sb.append(fieldName).append(" IS NULL");
        } else if ("<>NULL".equals(upperFieldValueStr)) {
            sb.append(fieldName).append(" IS NOT NULL");
        } else if (sdp == SystemDataType.INTEGER || sdp == SystemDataType.DOUBLE || sdp == SystemDataType.BOOLEAN) {
            // Numeric and boolean values are appended through toString without quotes or escaping.
            sb.append(fieldName).append("=").append(fieldValue);
        } else {
            sb.append(fieldName).append("='").append(CommonUtils.escapeSql(CastUtils.getStringValue(fieldValue))).append("'");
        }
        return sb.toString();
    }

    public static String in(EntityField eField, Collection<?> valueList) {
        // eField must be non-null here, because there is no check before it is dereferenced.
        return in(eField.getFieldName(), eField.getSystemDataType(), valueList);
    }

    public static <T> String in(String sqlFieldName, Collection<? extends Object> valueList, Class<T> valueListClass) {
        if (CommonUtils.isEmpty(valueList)) {
            return "0=1";
        }
        valueList = CommonUtils.removeNulls(valueList);
        // After nulls are removed, a single element whose text is empty counts as no values, so
        // [""] or [null] gives "0=1".
        if (valueList.isEmpty() || valueList.size() == 1 && "".equals(StringUtils.join(valueList, ","))) {
            log.warn("in запрос заменен на false т.к. массив значений пуст (" + sqlFieldName + ")");
            return "0=1";
        }
        // The quoting choice depends on valueListClass, not on the element types. Numbers are
        // joined as is, without escaping.
        if (Number.class.isAssignableFrom(valueListClass)) {
            // - если число, то в кавычки не суем.
            return sqlFieldName + " in (" + StringUtils.join(valueList, ", ") + ")";
        } else {
            // обычная строка
            return sqlFieldName + " in ('" + StringUtils.join(escapeValues(valueList), "', '") + "')";
        }
    }

    private static List<String> escapeValues(Collection<?> values) {
        List<String> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(CommonUtils.escapeSql(String.valueOf(value)));
        }
        return result;
    }

    @Deprecated
    public static String in(String sqlFieldName, Collection<String> valueList) {
        return in(sqlFieldName, valueList, String.class);
    }

    public static String in(String sqlFieldName, SystemDataType fieldDataType, Collection<?> valueList) {
        StringBuilder sb = new StringBuilder();
        // A null list gives "is NULL", while an empty list gives "0=1" further down.
        if (valueList == null) {
            sb.append(sqlFieldName).append(" is NULL");
            return sb.toString();
        }
        // Every type other than the string and date/time types, including BOOLEAN, DOUBLE and
        // null, takes the unquoted numeric path.
        if (fieldDataType == SystemDataType.STRING || fieldDataType == SystemDataType.DATE || fieldDataType == SystemDataType.DATETIME
                || fieldDataType == SystemDataType.TIME) {
            return in(sqlFieldName, valueList, String.class);
        } else {
            return in(sqlFieldName, valueList, Integer.class);
        }
    }

    /**
     * То же, что и like(String fieldName, SystemDataType fieldType, Object fieldValue)
     *
     * @param eField поле entity
     * @param fieldValue значение поля запроса
     * @return sql выражение для запроса к базе данных
     */
    public static String like(EntityField eField, Object fieldValue) {
        if (eField == null) {
            throw new ServerException("eField is NULL");
        }
        // The type comes from getFieldType() through fromString, not from getSystemDataType() as
        // in equal().
        return like(eField.getFieldName(), SystemDataType.fromString(eField.getFieldType()), fieldValue);
    }

    /**
     * Определяет условие, по которому делается поиск.
     *
     * Значения "=NULL", "<>NULL", "!=NULL" дают условия is NULL / is not NULL
     *
     * Если значение поиска строка, то при наличии операнда в начале значения
     * используется он, иначе - like '%fieldValue%'
     *
     * Если значение поиска дата или время, то используется "="
     *
     * Если значение поиска число, то при наличии операнда ("<", ">", "<=", ">=", "<>", "=")
     * в начале значения используется он, иначе "="
     *
     * @param fieldName имя поля в виде имя свойства bean
     * @param fieldType тип поля
     * @param fieldValue значение поля
     * @return sql выражение
     */
    public static String like(String fieldName, SystemDataType fieldType, Object fieldValue) {
        StringBuilder sb = new StringBuilder();
        // A null value means no filter ("1=1"), unlike equal(), which produces IS NULL. Plain
        // "NULL" without "=" is not special here and becomes LIKE '%NULL%' for strings.
        if (fieldValue == null) {
            return "1=1";
        }
        // Экранирование спецсимволов SQL
        String fieldValueStr = CommonUtils.escapeSql(CastUtils.getStringValue(fieldValue));
        String fieldValueUpr = fieldValueStr.toUpperCase();
        if (fieldValueUpr.equals("=NULL")) {
            sb.append(fieldName).append(" is NULL");
        } else if (fieldValueUpr.equals("<>NULL") || fieldValueUpr.equals("!=NULL")) {
            sb.append(fieldName).append(" is not NULL");
        } else {
            if (SystemDataType.STRING == fieldType) {
                String fieldOperand = parseOperand(fieldValueStr);
                if ((fieldOperand == null) || fieldOperand.isEmpty()) {
                    sb.append(fieldName).append(" LIKE ").append("'%").append(fieldValueStr).append("%'");
                } else {
                    // The operand is cut off by its length and the rest is quoted. ">=abc" gives
                    // "field>='abc'".
                    sb.append(fieldName).append(fieldOperand).append("'").append(fieldValueStr.substring(fieldOperand.length())).append("'");
                }
            } else if (SystemDataType.DATETIME == fieldType || SystemDataType.DATE == fieldType || SystemDataType.TIME == fieldType) {
                sb.append(fieldName).append("=").append("'").append(fieldValueStr).append("'");
            } else if (SystemDataType.INTEGER == fieldType || SystemDataType.DOUBLE == fieldType) {
                String fieldOperand = parseOperand(fieldValueStr);
                if ((fieldOperand == null) || fieldOperand.isEmpty()) {
                    // In this method numeric values are quoted too: "<5" gives "field<'5'" and "7"
                    // gives "field='7'".
                    sb.append(fieldName).append("=").append("'").append(fieldValueStr).append("'");
                } else {
                    sb.append(fieldName).append(fieldOperand).append("'").append(fieldValueStr.substring(fieldOperand.length())).append("'");
                }
            } else if (SystemDataType.BOOLEAN == fieldType) {
                sb.append(fieldName).append("=").append("'").append(fieldValueStr).append("'");
            } else {
                log.warn("Unknown fieldType: " + fieldType + " using equal condition");
                sb.append(fieldName).append("=").append("'").append(fieldValueStr).append("'");
            }

        }
        return sb.toString();
    }

    /**
     * Если задан диапазон, то используем
     * в запросе не LIKE а поиск по диапазону
     *
     * @param fieldName имя поля в базе данных
     * @param sdp тип поля
     * @param fieldValue значение поля
     * @param range пара границ диапазона значений
     * @return sql выражение
     */
    public static String likeOrRange(String fieldName, SystemDataType sdp, Object fieldValue, Pair range) {
        if (range != null) {
            return range(fieldName, sdp, range);
        } else {
            return like(fieldName, sdp, fieldValue);
        }
    }

    /**
     * Преобразование логических запросов в sql выражения 1=1 или 0=1
     *
     * Если значение поля, по которому задается поиск, 'true' (без учета регистра) или '1', то вернет "1=1"
     *
     * Если значение поля, по которому задается поиск, 'false' (без учета регистра) или '0', то вернет "0=1"
     *
     * @param bQuery по которому делается проверка
     * @return "1=1" или "0=1" в зависимости от значения bQuery. Либо bQuery, если он не равен {'true', '1', 'false',
     * '0'}. (независимо от регистра)
     */
    public static String normalizeBooleanQuery(String bQuery) {
        // "true"/"false" are compared without regard to case, while "1"/"0" must match exactly.
        // Any other text, including null, is returned unchanged.
        if ("true".equalsIgnoreCase(bQuery) || "1".equals(bQuery)) {
            return "1=1";
        } else if ("false".equalsIgnoreCase(bQuery) || "0".equals(bQuery)) {
            return "0=1";
        }
        return bQuery;
    }


    private static String parseOperand(Object fieldValue) {
        if (fieldValue == null) {
            return null;
        }
        String strValue = fieldValue.toString();
        // Two-character operands are listed before their one-character prefixes, so "<=10" yields
        // "<=" rather than "<", and "=<5" yields "=<" rather than "=". The caller strips the
        // operand by its length, so "<=10" leaves "10".
        String[] operands = {"=<", "<=", "<>", "<", ">=", "=>", ">", "="};

        for (String operand : operands) {
            if (strValue.indexOf(operand) == 0) {
                return operand;
            }
        }

        return null;
    }

    /**
     * Задает диапазон выборки
     *
     * @param fieldName имя поля в базе данных
     * @param sdp тип поля
     * @param range пара границ диапазона значений
     * @return sql выражение
     */
    public static String range(String fieldName, SystemDataType sdp, Pair range) {
        StringBuilder sb = new StringBuilder();
        // Both bounds are first converted to sdp. A side that ends up null is dropped, and with
        // both missing the condition is "1=1". For INTEGER, a Pair of 10 and null gives "f>=10".
        String lValueStr = CastUtils.getStringValue(CastUtils.toType(range.getLeft(), sdp));
        String rValueStr = CastUtils.getStringValue(CastUtils.toType(range.getRight(), sdp));

        if (sdp == SystemDataType.INTEGER || sdp == SystemDataType.DOUBLE) {
            if (lValueStr != null && rValueStr != null) {
                sb.append(fieldName).append(">=").append(lValueStr).append(" AND ").append(fieldName).append("<=").append(rValueStr);
            } else if (lValueStr != null) {
                sb.append(fieldName).append(">=").append(lValueStr);
            } else if (rValueStr != null) {
                sb.append(fieldName).append("<=").append(rValueStr);
            } else {
                sb.append("1=1");
            }
        } else if (sdp == SystemDataType.BOOLEAN) {
            // Bounds are ignored for BOOLEAN, so no range filter is applied.
            sb.append("1=1");
        } else {
            if (lValueStr != null && rValueStr != null) {
                sb.append(fieldName).append(">='").append(CommonUtils.escapeSql(lValueStr)).append("' AND ").append(fieldName).append("<='").append(CommonUtils.escapeSql(rValueStr)).append("'");
            } else if (lValueStr != null) {
                sb.append(fieldName).append(">='").append(CommonUtils.escapeSql(lValueStr)).append("'");
            } else if (rValueStr != null) {
                sb.append(fieldName).append("<='").append(CommonUtils.escapeSql(rValueStr)).append("'");
            } else {
                sb.append("1=1");
            }
        }
        return sb.toString();
    }

    /**
     * Без учета регистра поиск (для строковых полей)
     */
    public static String sqlEqualsIgnoreCase(String sqlFieldName, SystemDataType sdp, Object fieldValue) {
        StringBuilder sb = new StringBuilder();
        if (fieldValue == null) {
            sb.append(sqlFieldName).append(" IS NULL");
            return sb.toString();
        }
        String upperFieldValueStr = CommonUtils.toUpperCase(fieldValue.toString());
        if (("NULL".equals(upperFieldValueStr)) || ("=NULL".equals(upperFieldValueStr))) {
            sb.append(sqlFieldName).append(" IS NULL");
        } else if ("<>NULL".equals(upperFieldValueStr)) {
            sb.append(sqlFieldName).append(" IS NOT NULL");
        } else if (sdp == SystemDataType.INTEGER || sdp == SystemDataType.DOUBLE || sdp == SystemDataType.BOOLEAN) {
            sb.append(sqlFieldName).append("=").append(fieldValue);
        } else if (sdp == SystemDataType.STRING) {
            // lower() is applied to both the column and the literal, so case does not matter for
            // string fields only.
            sb.append("lower(").append(sqlFieldName).append(")=").append("lower('").append(CommonUtils.escapeSql(CastUtils.getStringValue(fieldValue))).append("')");
        } else {
            sb.append(sqlFieldName).append("=").append("'").append(CommonUtils.escapeSql(CastUtils.getStringValue(fieldValue))).append("'");
        }
        return sb.toString();
    }

    /**
     * Заменяет в строке параметры, указанные в формате @ИмяПараметра. Каждый параметр заменяется на значение,
     * которое передается в параметрах
     *
     * Если значение поля является коллекцией (Collection) или содержит разделитель "@#@",
     * то значения выводятся через запятую
     *
     * Если список параметров не задан, или специальные символы не найдены, то строка не меняется
     *
     * @param query строка запроса
     * @param paramMap значения параметров по их именам
     * @return строка с замененными полями
     */
    public static String resolveQueryParameters(String query, final Map<String, Object> paramMap) {
        if ((query != null) && (query.contains("@")) && (paramMap != null) && (!paramMap.isEmpty())) {
            for (Map.Entry<String, Object> queryFieldEntry : paramMap.entrySet()) {
                String fieldName = queryFieldEntry.getKey();
                Object fieldValue = queryFieldEntry.getValue();
                // A null parameter value is inserted as the bare SQL word null.
                String strParamValue = "null";
                if (fieldValue != null) {
                    // A non-collection value whose text contains "@#@" is handled the same way as
                    // a collection and expanded into a list.
                    if ((fieldValue instanceof Collection) || CastUtils.getStringValue(fieldValue).contains("@#@")) {
                        Collection<Object> valueArray = CommonUtils.removeNulls(CastUtils.getObjectCollection(fieldValue));
                        if (CommonUtils.isEmpty(valueArray)) {
                            strParamValue = "";
                        } else if (CastUtils.isNumberContent(CommonUtils.join(valueArray, ""))) {
                            strParamValue = "" + CommonUtils.join(valueArray, ", ") + "";
                        } else {
                            strParamValue = "'" + CommonUtils.join(escapeValues(valueArray), "', '") + "'";
                        }
                    } else {
                        String strValue = CastUtils.getStringValue(fieldValue);
                        // Empty text is replaced by the word null, just like a null value.
                        strParamValue = CommonUtils.emptySub(strValue == null ? null : CommonUtils.escapeSql(strValue), "null");
                    }
                }
                // The pattern is case-insensitive and ends at a word boundary, so "@id" also
                // matches "@ID" but not "@idx". The parameter name is inserted into the regex as
                // is. quoteReplacement keeps "$" and "\" in the value literal instead of reading
                // them as group references.
                query = query.replaceAll("(?i)@" + fieldName + "\\b", Matcher.quoteReplacement(strParamValue));
            }
        }
        return query;
    }

    /**
     * Функция находит все привязки параметров в запросе
     *
     * @param query SQL-запрос
     * @return коллекция с параметрами запроса
     */
    public static Set<String> findBindingParameters(String query) {
        Set<String> bindingParameters = new HashSet<>();
        Matcher matcher = BINDING_PARAMETERS_PATTERN.matcher(query);
        while (matcher.find()) {
            String token0 = matcher.group(0);
            // The match includes the leading "=", "(" or spaces and the colon, so these are
            // stripped. "=:param1" gives "param1". A cast such as "x::int" never matches, because
            // the pattern needs "=", "(" or a space right before the colon. The set drops
            // duplicates and does not keep query order.
            bindingParameters.add(token0.replaceAll("[ (:=]", ""));
        }
        return bindingParameters;
    }

    /**
     * Проблема получения sql запроса с приведением типов postgres (::).
     *
     * В качестве решения в подобные запросы вставляется слэш \:\: в месте, где встречается 2 двоеточия
     *
     * @param sqlQuery sql запрос
     * @return запрос с заменой двоеточия
     */
    public static String escapeDoubleColons(String sqlQuery) {
        if (sqlQuery == null) {
            return null;
        }
        // Each "::" becomes "\:\:" so that a postgres cast is not read as a ":name" parameter.
        // unescapeTimeStampStrictValues removes the backslashes again for time values.
        return sqlQuery.replace("::", "\\:\\:");
    }

    /**
     * Проблема строгого соответствия во временных метках SQL
     *
     * В качестве решения в подобные запросы удаляем символы слэш \
     *
     * @param sqlQuery sql запрос
     * @return запрос с удаленными символами слэш \
     */
    public static String unescapeTimeStampStrictValues(String sqlQuery) {
        Matcher matcher;
        Pattern compile = Pattern.compile("\\d\\d\\\\:\\d\\d\\\\:\\d\\d");
        matcher = compile.matcher(sqlQuery);
        while (matcher.find()) {
            // replaceFirst changes the string, so the matcher is rebuilt from the new text on the
            // next line. Each pass strips the backslashes from one time value, for example
            // "12\:30\:00" becomes "12:30:00". The loop ends once no escaped hh\:mm\:ss remains.
            sqlQuery = matcher.replaceFirst(sqlQuery.substring(matcher.start(), matcher.end()).replace("\\", ""));
            matcher = compile.matcher(sqlQuery);
        }
        return sqlQuery;
    }


    /**
     * Подготавливает txt для использования совместно с параметром запроса like
     *
     * Заменяет _ на \_
     *
     * @param inpString входящая строка
     * @return модифицированная строка
     */
    public static String escapeUnderscore(String inpString) {
        // "a_b" becomes "a\_b" so that LIKE matches the underscore literally. A null input is
        // returned as null.
        return inpString != null ? inpString.replace("_", "\\_") : inpString;
    }

    /**
     * Вырезает алиас из поля sql
     *
     * @param sqlDefinition исходное определение поля
     * @return часть определения после последнего пробела или, если пробела нет, после последней точки
     */
    public static String getFieldAliasFromSqlDefinition(String sqlDefinition) {
        if (sqlDefinition == null) {
            throw new IllegalArgumentException("sqlDefinition can't be null");
        }
        // Trimming first keeps trailing spaces from producing an empty alias. "t.name AS n" gives
        // "n", "t.name" gives "name", and "name" is returned whole.
        sqlDefinition = sqlDefinition.trim();
        int sepPos = sqlDefinition.lastIndexOf(' ');
        if (sepPos < 0) {
            sepPos = sqlDefinition.lastIndexOf('.');
        }
        if (sepPos > -1) {
            return sqlDefinition.substring(sepPos + 1);
        } else {
            return sqlDefinition;
        }
    }

}

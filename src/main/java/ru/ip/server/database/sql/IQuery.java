/*
 * Declares a fluent builder for SELECT queries in which each method returns an IQuery, so calls
 * chain, for example select(...).from(...).where(...). Fields, the source (table name, entity type
 * id or description), conditions including IN lists, ordering and grouping are each set by a
 * separate call.
 */
package ru.ip.server.database.sql;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.ip.server.datasource.EntityDescription;

/*
 * DSL-подобный интерфейс для генерации SELECT запросов
 */
public interface IQuery
{

    IQuery select();

    IQuery select(List<String> fieldNames);

    IQuery select(String fieldName);

    IQuery from(String tableName);

    IQuery from(Integer entityTypeId);

    IQuery from(EntityDescription eDescription);

    IQuery where(String condition);

    IQuery where(QueryWherePart wherePart);

    IQuery whereText(String fieldName, String text);

    IQuery whereText(Map<String, String> textByFieldName);

    IQuery inInt(String fieldName, Collection<? extends Number> values);

    IQuery inStr(String fieldName, Collection<String> values);

    IQuery in(String fieldName, Collection<? extends Object> values);

    IQuery orderBy(String orderByExpression);

    IQuery andWhere(String condition);

    IQuery groupBy(String fieldName);
}

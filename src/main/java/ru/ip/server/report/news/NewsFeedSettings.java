/*
 * Holds one news feed setting: which entity type to watch, which of its fields count as news, the
 * title field, and a colour. It also renders that setting as SQL filter fragments for several
 * table layouts. Each query method builds its fragments through SQLUtils and joins them with AND,
 * so an absent field list simply drops the field condition.
 */
package ru.ip.server.report.news;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class NewsFeedSettings
{
    private final Integer      entityTypeId;
    private final List<String> fieldNames;
    private final String       titleFieldName;
    /**
     * The only non-final field, because only the EntityDTO constructor sets it; the three-argument
     * constructor leaves it null.
     */
    private       String       colorCode;

    public NewsFeedSettings(Integer entityTypeId, List<String> fieldNames, String titleFieldName)
    {
        this.entityTypeId   = entityTypeId;
        // Keeps the caller's list itself, so later changes to that list show through getFieldNames
        // and the queries.
        this.fieldNames     = fieldNames;
        this.titleFieldName = titleFieldName;
    }

    public NewsFeedSettings(EntityDTO entityDTO)
    {
        this.entityTypeId   = entityDTO.getAsInteger("entityTypeId");
        this.fieldNames     = entityDTO.getStringArray("fieldNames");
        this.titleFieldName = entityDTO.getAsString("TITLEFIELDNAME");
        this.colorCode      = entityDTO.getAsString("colorCode");
    }

    public Integer getEntityTypeId()
    {
        return entityTypeId;
    }

    public List<String> getFieldNames()
    {
        return fieldNames;
    }

    public String getTitleFieldName()
    {
        return titleFieldName;
    }

    public String getColorCode()
    {
        return colorCode;
    }

    /**
     * Each condition is added only when its column name is given. With both names null, or with no
     * field names, the result can be a single condition or the empty string.
     */
    public String getQuery(String entityTypeIdField, String fieldFieldName)
    {
        final List<String> queryParts = new ArrayList<String>();

        if (entityTypeIdField!= null)
        {
            queryParts.add(SQLUtils.equal(entityTypeIdField, SystemDataType.INTEGER, entityTypeId));
        }

        if (fieldFieldName != null && fieldNames != null && !fieldNames.isEmpty())
        {
            queryParts.add(SQLUtils.in(fieldFieldName, SystemDataType.STRING, fieldNames));
        }

        return StringUtils.join(queryParts, " AND ");
    }

    /**
     * Filters by entity type alone, on a column named entityTypeId.
     */
    public String getCommentQuery()
    {
        return SQLUtils.equal("entityTypeId", SystemDataType.INTEGER, entityTypeId);
    }

    public String getHistoryQuery()
    {
        final List<String> queryParts = new ArrayList<String>();

        queryParts.add(SQLUtils.equal("entityTypeId", SystemDataType.INTEGER, entityTypeId));
        // A null or empty field list leaves only the entity type condition.
        if (!CommonUtils.isEmpty(fieldNames)) queryParts.add(SQLUtils.in("fieldName", SystemDataType.STRING, fieldNames));

        return StringUtils.join(queryParts, " AND ");
    }

    /**
     * Builds a filter over a news view aliased "news", comparing field names in lower case.
     */
    public String getJoinedNewsQuery()
    {
        // Works on a copy, so appending "comment" never changes fieldNames.
        final List<String> extendedFieldNames = CommonUtils.isEmpty(fieldNames) ? new ArrayList<String>() : new ArrayList<String>(fieldNames);
        extendedFieldNames.add("comment");

        String query = "news.entitytype_id=" + entityTypeId;
        // The field condition, including "comment", is applied only when field names exist;
        // otherwise every row of the type matches. For example, ["Status"] gives
        // "news.entitytype_id=7 and" an IN over 'status' and 'comment'.
        if (!CommonUtils.isEmpty(fieldNames))
        {
            query = query + " and " + SQLUtils.in("lower(news.field_name)",
                    SystemDataType.STRING,
                    extendedFieldNames.stream().map(CommonUtils::toLowerCase).collect(Collectors.toList()));
        }

        return query;
    }
}

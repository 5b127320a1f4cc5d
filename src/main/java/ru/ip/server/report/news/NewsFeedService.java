/*
 * Builds a single UNION ALL SQL query that merges field-change history, comments and publications
 * into one time-ordered event stream, and turns its rows into NewsDTO items. The constructor fixes
 * the whole query: it creates one history part per configured entity type, then a comment part and
 * a publication part, and records every named parameter in bindings. After construction,
 * getNewsEvents runs getFullSqlQuery with those bindings. It loads the creators in one batch and
 * then folds adjacent rows that NewsDTO.join accepts into a single item. Every part selects the
 * same eleven aliased columns in the same order, so the union lines up.
 */
package ru.ip.server.report.news;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.NewsDTO;
import ru.ip.server.logic.audit.HistorySettings;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class NewsFeedService
{
    private final NewsFeedDescription newsFeedDescription;
    /**
     * Named SQL parameters shared by all query parts, such as _days_ago, _ws_id, _comment_et_ids
     * and the per-alias _hN_fields/_hN_et_id, are all filled during construction.
     */
    private final Map<String, Object> bindings       = new HashMap<String, Object>();
    /**
     * Stores the SELECT statements to be joined by UNION ALL, in registration order; the outer
     * ORDER BY makes that order irrelevant to the result.
     */
    private final List<String>        queryParts     = new ArrayList<String>();

    public NewsFeedService(NewsFeedDescription newsFeedDescription)
    {
        this.newsFeedDescription = newsFeedDescription;

        // Used in every part as "created_time > (current_date - :_days_ago)", so a value of 3
        // keeps events created after the date three days back.
        this.bindings.put("_days_ago", newsFeedDescription.getDaysAgoNumber());
        // The current workspace id, which limits the comment and publication parts; the history
        // parts get no workspace filter from this binding.
        this.bindings.put("_ws_id",    ContextUtils.getWorkspaceId());

        // Collects every configured entity type, so comments are shown for exactly the types whose
        // history is tracked.
        final List<Integer> commentEntityTypeIds = new ArrayList<Integer>();
        for (NewsFeedSettings newsFeedSettings : newsFeedDescription.getNewsSettingsList().values())
        {
            registerHistoryQueryPart(newsFeedSettings);
            commentEntityTypeIds.add(newsFeedSettings.getEntityTypeId());
        }

        this.bindings.put("_comment_et_ids", commentEntityTypeIds);

        // Added after the loop, so the history parts come first in queryParts.
        queryParts.add(getQueryTemplateFromCommentsTable());
        queryParts.add(getQueryTemplateFromPublicationTable());
    }

    /**
     * Adds one history SELECT for the settings' entity type and binds its field name list; it is
     * public, so calling it again adds another part to the union.
     */
    public void registerHistoryQueryPart(NewsFeedSettings newsFeedSettings)
    {
        final HistorySettings historySettings = CacheManager.getInstance().getHistorySettings(newsFeedSettings.getEntityTypeId());
        // The alias carries the type id, for example "h42" for type 42, which keeps table aliases
        // and parameter names distinct between parts.
        final String historyAlias = "h" + newsFeedSettings.getEntityTypeId();
        final EntityDescription historyEntityDescription = CacheManager.getInstance().getEntityDescription(historySettings.getHistoryEntityTypeId());

        String query = getHistoryBaseQuery(newsFeedSettings.getEntityTypeId(), historyAlias, historyEntityDescription);

        // the shared history table holds all entity types, so restrict it to this one
        if ("history".equals(historyEntityDescription.getTableName()))
        {
            // The binding name for alias "h42" is "_h42_et_id".
            String entityTypeIdBindingName = getEntityTypeIdBindingName(historyAlias);
            String entityTypeIdSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("entityTypeId").getSqlFieldName();

            query = query + " and " + entityTypeIdSqlField + "=:" + entityTypeIdBindingName;
            this.bindings.put(entityTypeIdBindingName, newsFeedSettings.getEntityTypeId());
        }

        this.queryParts.add(query);
        // Bound under "_h42_fields" for alias "h42" and consumed by the "lower(field_name) in
        // (...)" clause of the base query.
        this.bindings.put(getFieldNamesBindingName(historyAlias), CastUtils.toTypedBingingArray(newsFeedSettings.getFieldNames(), SystemDataType.STRING));
    }

    /**
     * Resolves each logical history field to its SQL column, prefixed by the alias.
     * getEntityFieldOrThrowException makes a missing field fail here rather than in the database.
     */
    private String getHistoryBaseQuery(Integer entityTypeId, String historyAlias, EntityDescription historyEntityDescription)
    {
        Workspace workspace    = CacheManager.getInstance().getWorkspace(historyEntityDescription.getWorkspaceId());
        String keySqlField     = historyAlias + "." + historyEntityDescription.getKeyEntityField().getSqlFieldName();
        String entityIdSqlField   = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("entityId").getSqlFieldName();
        String oldValueTextSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("oldValueText").getSqlFieldName();
        String newValueTextSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("newValueText").getSqlFieldName();
        String fieldNameSqlField  = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("fieldName").getSqlFieldName();
        String workspaceIdSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.WORKSPACE_ID).getSqlFieldName();
        String createdTimeSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.CREATED_TIME).getSqlFieldName();
        String createdByIdSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.CREATED_BY_ID).getSqlFieldName();

        // Column order and aliases must match the comment and publication parts exactly, because
        // UNION ALL pairs columns by position; the type id is inlined as a literal and parent_id
        // is the constant 0.
        return new StringBuilder()
        .append("select 'history' rec_type, ")
               .append(keySqlField).append(" ").append("rec_id").append(", ")
               .append(entityTypeId).append(" ").append("entitytype_id").append(", ")
               .append(entityIdSqlField).append(" ").append("entity_id").append(", ")
               .append(fieldNameSqlField).append(" ").append("field_name").append(", ")
               .append(oldValueTextSqlField).append(" ").append("text1").append(", ")
               .append(newValueTextSqlField).append(" ").append("text2").append(", ")
               .append(workspaceIdSqlField).append(" ").append("workspace_id").append(", ")
               .append(createdByIdSqlField).append(" ").append("created_by_id").append(", ")
               .append(createdTimeSqlField).append(" ").append("created_time").append(", ")
               .append("0  ").append("parent_id")
        .append(" from ").append(workspace.getShortName()).append(".").append(historyEntityDescription.getSqlTableMain()).append(" ").append(historyAlias)
        .append(" where ").append(createdTimeSqlField).append("> (current_date - :_days_ago)")
        .append(" and lower(").append(fieldNameSqlField).append(") in (:").append(getFieldNamesBindingName(historyAlias)).append(")").toString();
    }

    /**
     * Reads comments from system.comment for the configured entity types in the current workspace;
     * parent_id carries the parent comment id, and text1/text2 hold the subject and body.
     */
    public String getQueryTemplateFromCommentsTable()
    {
        return
        new StringBuilder()
        .append("select 'comment' rec_type, ")
               .append("c.comment_id rec_id, ")
               .append("c.entitytype_id entitytype_id, ")
               .append("c.entity_id entity_id, ")
               .append("'comment'  field_name, ")
               .append("c.subject text1, ")
               .append("c.comment text2, ")
               .append("c.workspace_id workspace_id, ")
               .append("c.created_by_id created_by_id, ")
               .append("c.created_time created_time, ")
               .append("c.parent_comment_id parent_id")
                .append(" from system.").append("comment").append(" c ")
        .append(" where created_time > (current_date - :_days_ago)")
                .append(" and c.workspace_id = :_ws_id")
                .append(" and c.entitytype_id in (:_comment_et_ids)")
               .toString();
    }

    /**
     * Publications use their own id as both rec_id and entity_id, and the PUBLICATION entity type
     * id is inlined as a literal so the row matches the other parts' column layout.
     */
    public String getQueryTemplateFromPublicationTable()
    {
        final EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("PUBLICATION");

        return new StringBuilder()
        .append("select 'publication' rec_type, ")
               .append("p.publication_id rec_id, ")
               .append(entityDescription.getEntityTypeId()).append(" ").append("entitytype_id").append(", ")
               .append("p.publication_id ").append("entity_id").append(", ")
               .append("'publication' ").append("field_name").append(", ")
               .append("p.display_name ").append("text1").append(", ")
               .append("p.description ").append("text2").append(", ")
               .append("p.workspace_id ").append("workspace_id").append(", ")
               .append("p.created_by_id ").append("created_by_id").append(", ")
               .append("p.created_time ").append("created_time").append(", ")
               .append("0 ").append("parent_id")
        .append(" from system.").append(entityDescription.getSqlTableMain()).append(" p")
        .append(" where p.created_time > (current_date - :_days_ago)")
                .append(" and p.workspace_id = :_ws_id")
               .toString();
    }

    /**
     * Wraps the parts in the derived table all_events so that one ORDER BY covers them all; UNION
     * ALL keeps duplicate rows rather than removing them.
     */
    public String getFullSqlQuery()
    {
        return
        "select * "
         + "from \n(\n"
         + CommonUtils.join(queryParts, "\n UNION ALL \n")
        + "\n) all_events \n"
         + " order by all_events.created_time desc";
    }

    public Map<String, Object> getBindings()
    {
        return bindings;
    }

    /**
     * For alias "h42" this returns "_h42_fields"; it must match the name used in
     * getHistoryBaseQuery.
     */
    private String getFieldNamesBindingName(String historyAlias)
    {
        return "_" + historyAlias + "_fields";
    }

    private String getEntityTypeIdBindingName(String historyAlias)
    {
        return "_" + historyAlias + "_et_id";
    }

    public List<NewsDTO> getNewsEvents(Integer startRow, Integer takeCount)
    {
        // A null or empty page size becomes DEFAULT_PAGE_SIZE, which is 100.
        takeCount = CommonUtils.emptySub(takeCount, NewsFeedEngine.DEFAULT_PAGE_SIZE);

        // Asks for four times as many rows as items, because adjacent rows may be merged into one
        // item; for startRow 0 and takeCount 100, limit receives 0 and 400.
        return entityList2NewsList(QueryUtils.selectSql(getFullSqlQuery()).bind(this.bindings)
                    .limit(startRow, startRow + 4 * takeCount)
                    .getRecordList());
    }

    /**
     * Loads all creators in one query, then walks the rows in their given order, so only
     * neighbouring rows can merge.
     */
    public List<NewsDTO> entityList2NewsList(List<EntityDTO> newsDtoList)
    {
        final Set<Integer> userIds = newsDtoList.stream()
                .map(newsDTO -> newsDTO.getAsInteger("created_by_id"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Map<Integer, EntityDTO> userByIds = getUsersById(userIds);

        final List<NewsDTO> news = new ArrayList<>();
        // prevNews is the item that absorbs later rows. When join returns false, the current item
        // is appended and becomes the new anchor.
        NewsDTO prevNews = null;
        for (EntityDTO newsDTO : newsDtoList)
        {
            final NewsDTO currNews = NewsDTO.createNewsItem(newsFeedDescription, newsDTO, userByIds.get(newsDTO.getAsInteger("created_by_id")));

            if (prevNews == null)
            {
                news.add(currNews);
                prevNews = currNews;
            }
            else if (!prevNews.join(currNews))
            {
                news.add(currNews);
                prevNews = currNews;
            }
        }

        return news;
    }

    /**
     * An empty id set returns an empty map without querying, so lookups then yield null users.
     */
    private static Map<Integer, EntityDTO> getUsersById(Collection<Integer> userIds)
    {
        if (CommonUtils.isEmpty(userIds)) return new HashMap<>();

        final List<EntityDTO> userList = QueryUtils
                .select(Arrays.asList("userId", "fullName", "AVATAR_FILE"))
                .from(EntityNameConstants.USER)
                .whereIds(userIds)
                .getRecordList();

        final Map<Integer, EntityDTO> userByIds = new HashMap<>();
        // Keyed by userId; if an id appears twice, the last row wins.
        for (EntityDTO entityDTO : userList) userByIds.put(entityDTO.getAsInteger("userId"), entityDTO);

        return userByIds;
    }
}

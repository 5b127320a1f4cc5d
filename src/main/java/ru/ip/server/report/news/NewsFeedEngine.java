/*
 * Lists the active, unexpired publications in the workspaces the caller may see, each converted to
 * a NewsItemDTO. It uses a single query with no paging.
 */
package ru.ip.server.report.news;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.NewsUtils;
import ru.ip.server.utils.QueryUtils;

public class NewsFeedEngine
{
    /**
     * Also used by NewsFeedService.getNewsEvents as the page size when none is given.
     */
    public static final Integer DEFAULT_PAGE_SIZE = 100;

    public static List<NewsItemDTO> getPublicationList()
    {
        final List<NewsItemDTO> news = new ArrayList<NewsItemDTO>();
        final EntityDescription peDescription = CacheManager.getInstance().getEntityDescription("PUBLICATION");
        String whereQuery = "isActive=1 and expirationTime>LOCALTIMESTAMP";
        // Appends the workspace access restriction to the base filter, so publications outside the
        // permitted workspaces are excluded in SQL.
        whereQuery = EntityAccess.appendAllowedWorkspaceQuery(peDescription, whereQuery);
        List<EntityDTO> publicationList = QueryUtils.select().from(peDescription)
                .where(whereQuery)
                .getRecordList();

        // Keeps the query's row order, one news item per publication.
        for (EntityDTO publication : publicationList)
        {
            news.add(NewsUtils.getPublicationNewsItem(publication));
        }
        return news;
    }
}

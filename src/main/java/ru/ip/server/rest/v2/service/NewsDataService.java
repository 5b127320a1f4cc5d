/*
 * Returns one page of news events for a display that is bound to a news feed. A NewsFeedService is
 * built for each call from the cached feed description, and it is asked for events starting at the
 * requested row. When the request carries no paging, the first page of the engine's default size
 * is used. No total is set on the response.
 */
package ru.ip.server.rest.v2.service;

import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.ServerException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.report.news.NewsFeedEngine;
import ru.ip.server.report.news.NewsFeedService;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.NewsFeedResponse;

public class NewsDataService implements ViewDataService {
    public NewsDataService() { }

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        Integer newsFeedId = displayDescription.getNewsFeedId();
        // A display without a news feed id cannot be served, so the method fails here before any
        // cache lookup.
        if (newsFeedId == null) {
            throw new ServerException("newsFeedId не определен для displayId=" + displayDescription.getDisplayId());
        }
        NewsFeedResponse newsFeedResponse = new NewsFeedResponse(displayDescription);

        // A request without paging gets start row 0 and NewsFeedEngine.DEFAULT_PAGE_SIZE, so the
        // first page is returned. Any paging the client sends is used as given.
        Paging paging = Optional.ofNullable(request.getPaging()).orElse(new Paging(0, NewsFeedEngine.DEFAULT_PAGE_SIZE));
        NewsFeedService newsFeedService = new NewsFeedService(CacheManager.getInstance().getNewsFeedDescription(newsFeedId));

        // Only the start row and count from the paging are used; ordering and partition settings
        // are ignored for news.
        newsFeedResponse.setContents(newsFeedService.getNewsEvents(paging.getStartRow(), paging.getCount()));
        return newsFeedResponse;
    }

}

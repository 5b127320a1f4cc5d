/*
 * Serves the current user's notification feed and subscription settings under /v2/notifications.
 * The feed handler merges the shared publication list with the user's cached personal messages and
 * converts every item to a map. It then marks publications as read and flushes the messages before
 * returning the response. The two subscription handlers read and replace the user's subscription
 * list through NotificationUtils. Each handler catches any exception, logs it and turns it into an
 * error response.
 */
package ru.ip.server.rest.v2;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.report.news.NewsFeedEngine;
import ru.ip.server.report.news.NewsItemDTO;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.NewsUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.UserMessageUtils;

/**
 * Контроллер для работы с оповещениями и подписками
 */
@Path("/v2/notifications")
public class NotificationsRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(NotificationsRestController.class);

    @GET
    @GZIP
    @NoCache
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPublications() {
        try {
            // Personal messages are appended to this list in place, so the list returned by the
            // engine must accept additions.
            List<NewsItemDTO> allPublications = NewsFeedEngine.getPublicationList();
            List<EntityDTO> userMessages =
                    UserMessageUtils.getMessagesFromCache(ContextUtils.getCurrentUserId());
            // Each cached user message is converted to a publication item, so the client receives
            // one uniform list.
            userMessages.forEach(userMessage -> allPublications.add(
                    NewsUtils.getPublicationItemByUserMessage(userMessage)));

            ListRecordResponse listRecordResponse = new ListRecordResponse();
            // The contents are built from data already loaded, before the read-marking and flush
            // below change the stored state.
            listRecordResponse.setContents(allPublications.stream().map(NewsItemDTO::toMap).collect(Collectors.toList()));

            // Marking read and flushing happen only after the contents are built; if either
            // throws, the catch still returns an error response, not the collected items.
            NewsUtils.markAllPublicationsAsRead(ContextUtils.getCurrentUserId());
            UserMessageUtils.flushMessages(ContextUtils.getCurrentUserId());

            return toSuccessResponse(listRecordResponse);
        } catch (Exception e) {
            log.error("Failed to load all notifications.", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/subscriptions")
    @Produces(MediaType.APPLICATION_JSON)
    public javax.ws.rs.core.Response getUserSubscriptions() {
        try {
            ListRecordResponse listRecordResponse = new ListRecordResponse();
            // The user id comes from the request context, so a caller can only read their own
            // subscriptions.
            listRecordResponse.setContents(NotificationUtils.getUserSubscriptions(ContextUtils.getCurrentUserId()));
            return toSuccessResponse(listRecordResponse);

        } catch (Exception e) {
            log.error("Failed to get subscriptions.", e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/subscriptions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setUserSubscriptions(List<Map<String, Object>> notifications) {
        try {
            // The posted list is handed to NotificationUtils as it is; this method does no
            // checking of its own on the entries.
            NotificationUtils.setUserSubscriptions(ContextUtils.getCurrentUserId(), notifications);
            return toSuccessResponse(new BaseServerResponse());

        } catch (Exception e) {
            log.error("Failed to set subscriptions.", e);
            return toErrorResponse(e);
        }
    }
}

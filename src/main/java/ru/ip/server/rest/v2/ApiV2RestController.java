/*
 * Default helpers shared by the v2 REST controllers. One copies a display request's options into
 * the per-request ContextUtils state. The others wrap a result or an exception into a JSON
 * Response. Both response helpers call setContextVars, so context state gathered during the
 * request, including messages, goes into the body.
 */
package ru.ip.server.rest.v2;

import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Response;

import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DefaultRequest;
import ru.ip.server.rest.v2.request.DisplayBasedRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.utils.ContextUtils;

public interface ApiV2RestController {

    default void setContextByDisplayDataRequest(DisplayDescription displayDescription, DisplayBasedRequest request) {
        // A missing request is replaced by a default one, so the context is still set up with
        // default values.
        if (request == null) {
            request = new DisplayBasedRequest();
        }
        // The request is never null here. An Optional is empty only when a getter returns null,
        // which gives the defaults false, false, 0 and null environment vars.
        ContextUtils.setSkipDisplayUserSettings(Optional.of(request).map(DefaultRequest::getSkipUserSettings).orElse(false));
        ContextUtils.setSkipDisplayDefaultFilter(Optional.of(request).map(DefaultRequest::getSkipDefaultFilters).orElse(false));
        ContextUtils.setDisplayUserSettingsFavoritesId(Optional.of(request).map(DefaultRequest::getFavoritesId).orElse(0));
        ContextUtils.setEnvironmentVars(Optional.of(request).map(DefaultRequest::getEnvVars).orElse(null));
        // Must run before getDisplaySearchFields below, which reads the values calculated here for
        // this display.
        request.calculateDisplaySearchFields(displayDescription.getDisplayId());
        ContextUtils.addEnvironmentVar("searchFields", request.getDisplaySearchFields().getSearchFieldValues());
        ContextUtils.addDisplayContext(request.getDisplaySearchFields());
    }

    default Response toSuccessResponse(ApiV2Response apiV2Response) {
        apiV2Response.setContextVars();
        return Response.status(Response.Status.OK).entity(apiV2Response).build();
    }

    default Response toErrorResponse(Exception e) {
        ContextUtils.logSessionInfo();
        ApiV2Response apiV2Response = new BaseServerResponse();
        // The message is added to the context before setContextVars, so it appears in the error
        // body.
        ContextUtils.addMessage(e);
        apiV2Response.setContextVars();
        // Maps IllegalArgumentException to 400, NotFoundException to 404, AccessException to 403,
        // and anything else to 500. The first instanceof match wins.
        Response.Status responseStatus = Response.Status.INTERNAL_SERVER_ERROR;
        if (e instanceof IllegalArgumentException) {
            responseStatus = Response.Status.BAD_REQUEST;
        } else if (e instanceof NotFoundException) {
            responseStatus = Response.Status.NOT_FOUND;
        } else if (e instanceof AccessException) {
            responseStatus = Response.Status.FORBIDDEN;
        }
        return Response.status(responseStatus).entity(apiV2Response).build();
    }
}

/*
 * Builds an iframe response with no database access. Placeholders in the configured text are
 * filled from the request's display search field values, and the result becomes the external URL.
 */
package ru.ip.server.rest.v2.service;

import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.IFrameResponse;

/**
 * Сервис для I-Frame отображения, когда отображается/вставляется внешний url.
 * В поле filterQuery берется Url для вставки.
 */
public class IFrameDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        IFrameResponse iFrameResponse = new IFrameResponse(displayDescription);
        // SQLUtils.resolveQueryParameters substitutes the search field values into filterQuery.
        // The resolved string is returned as the URL.
        String query = SQLUtils.resolveQueryParameters(displayDescription.getFilterQuery(), request.getDisplaySearchFields().getSearchFieldValues());
        iFrameResponse.setExternalUrl(query);
        return iFrameResponse;
    }

}

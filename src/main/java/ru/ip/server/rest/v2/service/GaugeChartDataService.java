/*
 * Returns a single record for a gauge chart. The display's entity is queried directly, the
 * request's display search data is applied, and then the restriction condition is applied. The
 * fields of the one record read back are sent as a single-object response.
 */
package ru.ip.server.rest.v2.service;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.utils.QueryUtils;

public class GaugeChartDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        // This query does not go through prepareBaseQuery; filtering comes only from
        // setDisplayData and the restriction step.
        SimpleQuery query = QueryUtils.select().from(entityDescription);
        query.setDisplayData(request.getDisplaySearchFields());
        appendRestrictionQueryOrThrowException(entityDescription, query);

        EntityDTO entityDTO = query.getRecord();
        SingleObjectResponse singleObjectResponse = new SingleObjectResponse(displayDescription);
        singleObjectResponse.setContents(entityDTO.getFieldList());

        return singleObjectResponse;
    }

}

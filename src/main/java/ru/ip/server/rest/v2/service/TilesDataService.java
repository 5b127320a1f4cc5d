/*
 * Serves tile-view data by building the base query for the display's entity, loading one page of
 * records into a list response, and attaching a total count. The total is read first from a
 * "_$_total_count" column on the returned rows. Only when that value is absent does it run a
 * separate count query and log a performance warning.
 */
package ru.ip.server.rest.v2.service;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class TilesDataService implements ViewDataService {

    private static final Log log = Log.getLogger(TilesDataService.class);

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);

        ListRecordResponse listRecordResponse = new ListRecordResponse(displayDescription);
        listRecordResponse.setRecordList(recordList, entityDescription);

        // Определяем общее количество записей в одном из полей
        if (!CommonUtils.isEmpty(recordList)) {
            // Only the first row is read. An empty page leaves the total null, which sends control
            // to the count query below.
            listRecordResponse.setTotal(recordList.get(0).getAsLong("_$_total_count"));
        }
        // Reached both when the page is empty and when the column is missing or null. The fallback
        // calls getCount on the same query object, which costs a second round trip.
        if (listRecordResponse.getTotal() == null) {
            log.warn("PERFORMANCE: Total Count Field _$_total_count is null or doesn't included in to sql query. " );
            listRecordResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        }
        return listRecordResponse;
    }
}

/*
 * Builds the data response for a stacked bar chart display. It requires the series, x value, y
 * value, group number and series color fields, and throws a ServerException naming the display for
 * the first one that is empty. It then runs the shared base query with the select list narrowed to
 * those five fields. All fetched rows go to the client, and the total is their count.
 */
package ru.ip.server.rest.v2.service;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class StackedBarChartDataService implements ViewDataService {


    public StackedBarChartDataService() {

    }

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // The checks stop at the first empty field, so no cache or database work happens until all
        // five fields are defined.
        if (CommonUtils.isEmpty(displayDescription.getSeriesField())) {
            throw new ServerException("Поле seriesField не задано для экрана " + displayDescription.getDisplayId());
        }
        if (CommonUtils.isEmpty(displayDescription.getXValueField())) {
            throw new ServerException("Поле xValueField не задано для экрана " + displayDescription.getDisplayId());
        }
        if (CommonUtils.isEmpty(displayDescription.getYValueField())) {
            throw new ServerException("Поле yValueField не задано для экрана " + displayDescription.getDisplayId());
        }
        if (CommonUtils.isEmpty(displayDescription.getGroupNumberField())) {
            throw new ServerException("Поле groupNumberField не задано для экрана " + displayDescription.getDisplayId());
        }
        if (CommonUtils.isEmpty(displayDescription.getSeriesColorField())) {
            throw new ServerException("Поле SeriesColorField не задано для экрана " + displayDescription.getDisplayId());
        }

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        // This replaces the base query's select list with exactly the five checked fields, in this
        // column order.
        query.getQueryBuilder().setSelectFields(Arrays.asList(displayDescription.getSeriesField(),
                displayDescription.getSeriesColorField(), displayDescription.getXValueField(), displayDescription.getYValueField(), displayDescription.getGroupNumberField()));

        // No limit or offset is set here, so any row limit comes only from the base query.
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);
        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        // The total is the size of the fetched list rather than a separate count, so it always
        // equals the number of rows in the contents.
        listResponse.setTotal(CastUtils.getLongValue(CommonUtils.size(recordList)));
        return listResponse;
    }


}

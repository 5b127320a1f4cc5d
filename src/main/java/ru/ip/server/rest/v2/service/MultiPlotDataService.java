/*
 * Builds the data response for a multi-plot chart display. It first checks that the display
 * defines the series, x value, y value, group number, graph type and y-axis fields, and throws a
 * ServerException naming the display when one is empty. It then runs the shared base query from
 * ViewDataService with the select list narrowed to those fields plus the series color field. It
 * returns every fetched row as the response contents, and the total is the number of those rows.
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

public class MultiPlotDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // The checks run in this fixed order and stop at the first empty field, so nothing is
        // queried until all six are present.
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
        if (CommonUtils.isEmpty(displayDescription.getGraphTypeField())) {
            throw new ServerException("Поле GraphTypeField не задано для экрана " + displayDescription.getDisplayId());
        }
        if (CommonUtils.isEmpty(displayDescription.getYAxisField())) {
            throw new ServerException("Поле YAxisField не задано для экрана " + displayDescription.getDisplayId());
        }

        // The entity description comes from the cache and is used both to build the query and to
        // convert the rows for the client.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        // This replaces the select list of the base query. The series color field is selected
        // alongside the six checked fields, and the column order here is the order passed to the
        // query builder.
        query.getQueryBuilder().setSelectFields(Arrays.asList(displayDescription.getSeriesField(),
                displayDescription.getXValueField(), displayDescription.getYValueField(), displayDescription.getGroupNumberField(), displayDescription.getGraphTypeField(), displayDescription.getYAxisField(), displayDescription.getSeriesColorField()));
        // This method sets no limit or offset, so paging depends only on what the base query
        // already carries.
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);
        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        // The total is the size of the fetched list rather than a separate count query, so it
        // equals the number of rows returned.
        listResponse.setTotal(CastUtils.getLongValue(CommonUtils.size(recordList)));
        return listResponse;
    }

}

/*
 * Builds grouped, aggregated chart data on top of the display's filtered records. The base query
 * from prepareBaseQuery is wrapped as a subquery, its rows are grouped by the configured field,
 * and the configured aggregate function is applied to another configured field. The result is one
 * row per group with the columns group_name and group_value. Those rows are converted to client
 * DTOs and returned with the group count as the total.
 */
package ru.ip.server.rest.v2.service;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class ChartDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        // Every outer column reference is qualified with this subquery alias; grouping by a field
        // named status, for example, yields "__filtered_query.status group_name".
        String tableAlias = "__filtered_query";
        String groupNameAlias = "group_name";
        String groupValueAlias = "group_value";

        StringBuilder sqlSB = new StringBuilder();
        // Worked example: with grouping field status, function count and argument field id, this
        // builds "select __filtered_query.status group_name, count(__filtered_query.id)
        // group_value", and the branches below append the from and GROUP BY clauses.
        sqlSB.append("select ")

                .append(tableAlias).append(".").append(displayDescription.getGroupByField())
                .append(" ").append(groupNameAlias).append(", ")

                .append(displayDescription.getAggregateFunction()).append("(")
                .append(tableAlias).append(".").append(displayDescription.getAggregateFunctionArgumentField())
                .append(") ").append(groupValueAlias)
        ;
        // Only BAR_CHART gets an ORDER BY on the grouping field. Other chart types receive the
        // groups in whatever order the database returns them.
        if (displayDescription.getViewType() != ViewType.BAR_CHART) {
            sqlSB.append(" from (").append(query.getQuery(QueryType.DEFAULT_DISPLAY)).append(") ").append(tableAlias).append(" ")
                    .append("\n GROUP BY ").append(" ").append(tableAlias).append(".").append(displayDescription.getGroupByField());
        } else {
            sqlSB.append(" from (").append(query.getQuery(QueryType.DEFAULT_DISPLAY)).append(") ").append(tableAlias).append(" ")
                    .append("\n GROUP BY ").append(" ").append(tableAlias).append(".").append(displayDescription.getGroupByField())
                    .append("\n ORDER BY ").append(" ").append(tableAlias).append(".").append(displayDescription.getGroupByField());
        }

        // The grouping field, aggregate function and argument field from the display settings go
        // straight into the statement text; the filtered query's bindings are bound on the wrapper.
        List<EntityDTO> recordList = QueryUtils.selectSql(sqlSB.toString()).bind(query.getQueryBuilder().getBindingMap()).getRecordList();

        // The rows hold only the two alias columns, yet they are converted with the source
        // entity's description.
        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);
        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        // The total counts the grouped rows, not the underlying records: three distinct status
        // values give a total of 3.
        listResponse.setTotal(CastUtils.getLongValue(CommonUtils.size(recordList)));
        return listResponse;
    }

}

/*
 * Computes one aggregate value for a card display. It applies the display's aggregate function to
 * one entity field, filtered by the request's search fields. It returns the value as a single row
 * under the key card_value, with a total of 1.
 */
package ru.ip.server.rest.v2.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.QueryUtils;

public class CardDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        StringBuilder sqlSB = new StringBuilder();

        // Both the function name and its argument field come from the display description, not
        // from the request.
        String aggregateFunction = displayDescription.getAggregateFunction();
        String aggregateFunctionArgument = displayDescription.getAggregateFunctionArgumentField();

        String where = DisplayDescriptionHelper
                .getFilterQuery(displayDescription, request.getSearchFields());
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        // The argument field must exist on the entity, because its entity field is passed straight
        // on to build the aliased column name.
        EntityField eField = entityDescription.getEntityField(aggregateFunctionArgument);
        String sqlFieldNameAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0);
        // Example: function "sum" on field "amount" builds sum(<aliased amount column>).
        sqlSB.append(aggregateFunction)
                .append("(")
                .append(sqlFieldNameAlias)
                .append(")");
        // The aggregate is read back as an Integer.
        Integer cardValue = QueryUtils
                .select(sqlSB.toString())
                .from(entityDescription)
                .where(where)
                .getAggregateFunction();

        Map<String, Object> map = new HashMap<>();
        map.put("card_value", cardValue);

        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);
        listResponse.setContents(Collections.singletonList(map));
        // The total is fixed at 1 to match the single row of card contents.
        listResponse.setTotal(1L);
        return listResponse;
    }
}

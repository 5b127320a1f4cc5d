/*
 * Defines the contract for services that return display data, plus shared default query assembly.
 * prepareBaseQuery starts a select from the entity and layers on several parts. These are the
 * optional select list, the access restriction, the request or user filter and any extra WHERE
 * text. After them come the display search data and, optionally, the display's own filter.
 * Implementations override the hook methods to change the columns, the restriction or the filter.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public interface ViewDataService {
    ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request);


    default SimpleQuery prepareBaseQuery(DisplayDescription displayDescription, EntityDescription entityDescription, DisplayDataRequest request) {
        // The three-argument form always includes the display configuration filter.
        return prepareBaseQuery(displayDescription, entityDescription, request, true);
    }

    default SimpleQuery prepareBaseQuery(DisplayDescription displayDescription, EntityDescription entityDescription,
                                                DisplayDataRequest request, Boolean appendDisplayFilter) {

        SimpleQuery query = QueryUtils.select()
                .from(entityDescription);

        // An empty list from the hook leaves the select list exactly as QueryUtils.select()
        // created it.
        List<String> selectFields = getDataSelectFields(request, displayDescription, entityDescription) ;
        if (!CommonUtils.isEmpty(selectFields)) {
            query.select(selectFields);
        }

        // Добавляем фильтр доступа к записям сущности
        appendRestrictionQueryOrThrowException(entityDescription, query);
        // Добавляем фильтр на основании расширенного JSON-фильтра или фильтра пользователя для отображения
        query.andWhere(getQueryFilter(request, displayDescription, entityDescription));

        // Добавляем произвольное дополнительные условие WHERE
        query.andWhere(request.getAddlQueryPart());

        // Добавялем параметр отбора для отображения
        query.setDisplayData(request.getDisplaySearchFields());
        // Добавляем фильтр конфигурации отображения
        if (appendDisplayFilter) {
            // The display filter is resolved with the same display search fields set just above. A
            // null appendDisplayFilter would fail on unboxing.
            query.andWhere(DisplayDescriptionHelper.getFilterQuery(displayDescription, request.getDisplaySearchFields()));
        }
        return query;
    }

    default List<String> getDataSelectFields(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        return new ArrayList<>();
    }

    default void appendRestrictionQueryOrThrowException(EntityDescription entityDescription, SimpleQuery query) {
        query.andWhere(EntityAccess.getRestrictionQueryOrThrowException(entityDescription));
    }

    default QueryFilter getQueryFilter(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        // A non-null filter, even an empty map, takes precedence and the user settings filter is
        // ignored. Only a null filter falls back to the user settings filter.
        if (request.getFilter() != null) {
            return JsonFilterBuilder.getFilter(entityDescription, request.getFilter());
        } else {
            return displayDescription.getUserSettingsAddlFilterQuery();
        }
    }
}

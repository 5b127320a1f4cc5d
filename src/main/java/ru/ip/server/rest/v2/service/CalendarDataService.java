/*
 * Serves the data for calendar-type displays. It needs the display's calendar id and builds a
 * CalendarFrame either for today or for the time frame taken from the request. For CALENDAR views
 * the rows are the frame's calendar events. For the other views it queries the display's entity
 * and, except for GANTT views, keeps only records whose eventId falls in that frame. It then adds
 * one grouping row for each distinct combination of the entity's group fields, and SCHEDULER views
 * pass the combined list through an extra enrichment step.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarFrame;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

public class CalendarDataService implements ViewDataService {

    private static final Log log = Log.getLogger(CalendarDataService.class);

    // Извлечение данных для "Календарь/Перспектива/План-график"
    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // A display without a calendar id cannot be served, so the method throws ServerException
        // and names the view and display id.
        Integer calendarId = displayDescription.getCalendarId();
        if (calendarId == null) {
            throw new ServerException("Номер календаря не определен для дисплея " + displayDescription.getViewName() + " (" + displayDescription.getDisplayId() + ")");
        }

        Map<String, Object> searchFields = CommonUtils.nullSub(request.getSearchFields(), new HashMap<>());
        // The "today" search flag picks the frame. Without it, the from and to dates come from
        // TimeFrameUtils.
        Boolean isToday = CommonUtils.emptySub(CastUtils.getBooleanValue(searchFields.get("today")), false);
        CalendarDescription calendarDescription = new CalendarDescription(calendarId);
        CalendarFrame calendarFrame = null;
        if (isToday) {
            calendarFrame = new CalendarFrame(calendarDescription);
        } else {
            Pair<DateTime, DateTime> timeFrame = TimeFrameUtils.getTimeFrame(displayDescription, request);
            DateTime fromDate = timeFrame.getLeft();
            DateTime toDate = timeFrame.getRight();
            calendarFrame = new CalendarFrame(calendarDescription, fromDate, toDate);
        }

        EntityDescription eDescription;
        List<EntityDTO> resultList;
        // The entity description chosen here is later handed to ListRecordResponse, so CALENDAR
        // views are described as calendar events, not as the display's own entity.
        if (displayDescription.getViewType() == ViewType.CALENDAR) {
            eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.CALENDAREVENT);
            resultList = calendarFrame.getEventList();
        } else {
            eDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            SimpleQuery resultQuery = QueryUtils.select()
                .from(eDescription)
                .setDisplayData(request.getDisplaySearchFields());

            // выбираем данные запроса
            if (displayDescription.getViewType() != ViewType.GANTT) {
                // для всех дисплеев кроме "Ганта" ограничиваем записи событиями календаря
                String idsSqlQuery = QueryUtils.select("CALENDAREVENTID")
                        .from(EntityNameConstants.CALENDAREVENT)
                        .where(calendarFrame.getTimeFrameQuery())
                        .setIgnoreOrderBy(true)
                        .getQuery();
                // The frame's time condition filters calendar events in a subquery, and only their
                // ids feed the IN list. Ordering is switched off because it adds nothing to an id
                // list.
                String eventIdsCondition = "eventId in (" + idsSqlQuery + ")";
                resultQuery.where(eventIdsCondition);
            }

            // The list returned here must be mutable, because the group rows are appended to it
            // later.
            resultList = resultQuery.getRecordList(QueryType.DEFAULT_DISPLAY);

            // для строк групп выбираем все поля group1, group2, ..., имеющиеся у сущности
            List<String> groupFieldNames = new ArrayList<>();
            // The first select column is a typed null eventid, so group rows carry no event, which
            // sets them apart from the event rows.
            List<String> groupSelectFieldsSql = new ArrayList<>();
            // добавляем "пустое" событие
            groupSelectFieldsSql.add("cast(null as integer) as eventid");
            List<String> groupGroupByFieldsSql = new ArrayList<>();
            // Group fields are found by probing group1, group2 and so on until the first missing
            // name. With group1, group2 and group4 present, only the first two are used.
            for (int groupIndex = 1; eDescription.hasField("group" + groupIndex); groupIndex++) {
                groupFieldNames.add("group" + groupIndex);
            }
            groupFieldNames.forEach(fieldName -> {
                EntityField eField = eDescription.getEntityField(fieldName);
                String sqlFieldWithAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0);
                groupSelectFieldsSql.add(sqlFieldWithAlias);
                groupGroupByFieldsSql.add(sqlFieldWithAlias);
            });

            // добавляем к группировке поля для сортировки
            displayDescription.getSystemOrderByFields().forEach(fieldName -> {
                // Sort entries may carry a direction, so " asc" and " desc" are removed before the
                // lookup; for example, "priority desc" becomes "priority".
                EntityField eField = eDescription.getEntityField(
                        fieldName
                                .replace(" asc", "")
                                .replace(" desc", "")
                                .trim());
                if (eField != null) {
                    String sqlFieldWithAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0);
                    // An aliased column already present from the group fields is not added to
                    // GROUP BY a second time.
                    if (!groupGroupByFieldsSql.contains(sqlFieldWithAlias)) {
                        groupGroupByFieldsSql.add(sqlFieldWithAlias);
                    }
                } else {
                    // An unknown sort field is logged and skipped, not raised as an error.
                    log.info("Field with name " + fieldName + " not found");
                }
            });
            // The group query uses the same display filters as the record query but ignores the
            // calendar event restriction, so it yields groups even when they have no event in the
            // frame.
            SimpleQuery groupNamesQuery = QueryUtils.select(groupSelectFieldsSql)
                    .from(eDescription)
                    .setDisplayData(request.getDisplaySearchFields())
                    .groupBy(StringUtils.join(groupGroupByFieldsSql, ", "))
                    .orderBy(StringUtils.join(displayDescription.getSystemGroupByFields(), ", "));

            // добавляем сформированные пустые строки к общим данным
            List<EntityDTO> groupNames = groupNamesQuery.getRecordList();
            // Group rows are appended after the event rows, not merged with them.
            resultList.addAll(groupNames);

            // The scheduler enrichment receives the group field names found above.
            if (displayDescription.getViewType() == ViewType.SCHEDULER) {
                // расширяем записи для планировщика
                resultList = EnrichmentUtils.enrichScheduleDataSet(resultList, groupFieldNames);
            }
        }

        ListRecordResponse listRecordResponse = new ListRecordResponse(displayDescription);
        listRecordResponse.setRecordList(resultList, eDescription);

        return listRecordResponse;
    }
}

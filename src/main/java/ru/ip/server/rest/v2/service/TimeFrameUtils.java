/*
 * Resolves the start and end of a display's time frame from the request's "startdatetime" and
 * "enddatetime" search fields. Otherwise it uses one interval of the display's default time scale,
 * starting at the aligned calendar start date.
 */
package ru.ip.server.rest.v2.service;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.utils.CastUtils;

public class TimeFrameUtils {

    public static final String START_DATE_TIME_FIELD = "startdatetime";
    public static final String END_DATE_TIME_FIELD = "enddatetime";

    private TimeFrameUtils() {
        // utility class
    }

    /**
     * The search field map must be non-null. A missing key gives whatever CastUtils.getDateTime
     * returns for null, so either element of the pair may be empty.
     */
    public static Pair<DateTime, DateTime> extractFromToDateTime(Map<String, Object> searchFields) {
        DateTime fromDate = CastUtils.getDateTime(searchFields.get(START_DATE_TIME_FIELD));
        DateTime toDate = CastUtils.getDateTime(searchFields.get(END_DATE_TIME_FIELD));

        return Pair.of(fromDate,  toDate);
    }

    public static Pair<DateTime, DateTime> getTimeFrame(DisplayDescription displayDescription, DisplayDataRequest request) {
        // A null search field map yields null for both bounds rather than an exception. The
        // fallback below then replaces them.
        DateTime stDateTime = Optional.ofNullable(request.getSearchFields())
                .map((searchFields) ->CastUtils.getDateTime(searchFields.get(START_DATE_TIME_FIELD)))
                .orElse(null);

        DateTime fnDateTime = Optional.ofNullable(request.getSearchFields())
                .map((searchFields) ->CastUtils.getDateTime(searchFields.get(END_DATE_TIME_FIELD)))
                .orElse(null);

        // Если начало календарного периода зависит от экранных полей поиска, то используем этот вариант
        Boolean isDependsOnSearchFields = Optional.ofNullable(displayDescription.getCalendarStartDateCalculation())
                .map((code) -> code.contains("searchFields"))
                .orElse(false);

        // The fallback fires if either bound is missing, so a half-given frame is never used. Both
        // supplied bounds are also discarded when the calendar start calculation text contains
        // "searchFields".
        if (stDateTime == null || fnDateTime == null || isDependsOnSearchFields) {
            // Период строится от начала календарной даты по шкале времени по умолчанию
            TimeUnits timeScale = displayDescription.getDefaultTimeScale();
            stDateTime = timeScale.getStartOf(displayDescription.getCalendarStartDate());
            // The end lies exactly one interval of the default scale after a start already aligned
            // by getStartOf, so the frame spans one whole scale step.
            fnDateTime = timeScale.plusInterval(stDateTime, 1);
        }

        return Pair.of(stDateTime, fnDateTime);
    }
}

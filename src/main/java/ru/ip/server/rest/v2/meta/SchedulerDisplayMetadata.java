/*
 * Exposes a scheduler display's calendar start date, converted to a Timestamp by CastUtils, and
 * its default time scale, on top of the calendar metadata built by the superclass. Both are read
 * in every metadata mode, and nothing else is added.
 */
package ru.ip.server.rest.v2.meta;

import java.sql.Timestamp;

import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CastUtils;

public class SchedulerDisplayMetadata extends CalendarDisplayMetadata {

    private final Timestamp calendarStartDate;
    private final TimeUnits defaultTimeScale;

    public SchedulerDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        this.calendarStartDate = CastUtils.getTimestampValue(displayDescription.getCalendarStartDate());
        this.defaultTimeScale = displayDescription.getDefaultTimeScale();
    }
    public Timestamp getCalendarStartDate() {
        return calendarStartDate;
    }

    public TimeUnits getDefaultTimeScale() {
        return defaultTimeScale;
    }
}

/*
 * Keeps calendarevent rows consistent. Before insert it defaults dayType to non-working and then
 * validates, while before update it only validates. After insert, CalendarUtils creates a record
 * from the event. After update, an event linked to an entity by type and id is synced with that
 * record, and the old values are passed along.
 */
package ru.ip.server.logic.system;

import java.sql.Timestamp;

import ru.ip.server.calendar.DayType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "calendarevent")
public class CalendarEventSystemLogic implements SystemLogicInterface {

    /**
     * Both timestamps are put into the message, and String.format prints a null one as "null".
     */
    private static final String INCORRECT_EVENT_INTERVAL =
                "Incorrect CalendarEvent interval: startTime='%s', endTime='%s'";

    public static final String CALENDAR_ID_FIELD = "calendarId";
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String ENTITY_ID_FIELD = "entityId";
    public static final String DAY_TYPE_FIELD = "dayType";
    public static final String START_TIME_FIELD = "startTime";
    public static final String END_TIME_FIELD = "endTime";
    public static final String EVENT_TYPE_FIELD = "eventType";
    public static final String IS_ALL_DAY_FIELD = "isAllDay";
    public static final String REPEAT_TYPE_FIELD = "repeatType";
    public static final String COLOR_CODE_FIELD = "colorCode";

    @Override
    public void beforeInsert(EntityDTO calendarEventDTO) {
        // setIfEmpty keeps a dayType the caller set. Update has no such default, so an update that
        // clears dayType fails validation.
        calendarEventDTO.setIfEmpty(DAY_TYPE_FIELD, DayType.NONWORKING.getName());
        validate(calendarEventDTO);
    }

    @Override
    public void afterInsert(EntityDTO calendarEventDTO) {
        CalendarUtils.createRecordByEvent(calendarEventDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO calendarEventDTO, EntityDTO oldRecord) {
        validate(calendarEventDTO);
    }

    @Override
    public void afterUpdate(EntityDTO calendarEventDTO, EntityDTO oldRecord) {
        Integer srcEntityTypeId = calendarEventDTO.getAsInteger(ENTITY_TYPE_ID_FIELD);
        Integer srcEntityId = calendarEventDTO.getAsInteger(ENTITY_ID_FIELD);
        // Events without both link ids have no source record to sync.
        if (srcEntityTypeId != null && srcEntityId != null) {
            CalendarUtils.syncEventWithRecord(calendarEventDTO, oldRecord);
        }
    }

    /**
     * The interval may be fully absent. Exactly one bound present is rejected, and a start later
     * than the end is rejected, while equal bounds pass. For example, 10:00–09:00 throws but
     * 10:00–10:00 passes.
     */
    private void validate(EntityDTO calendarEventDTO) {
        ValidationUtils.validateNotEmpty(calendarEventDTO.getAsString(DAY_TYPE_FIELD), "DayType can't be null");
        Timestamp startTime = calendarEventDTO.getAsTimestamp(START_TIME_FIELD);
        Timestamp endTime = calendarEventDTO.getAsTimestamp(END_TIME_FIELD);
        if (startTime == null && endTime == null) {
            return;
        } else if (startTime == null || endTime == null) {
            throw new ValidationException(String.format(INCORRECT_EVENT_INTERVAL, startTime, endTime));
        } else if (startTime.getTime() > endTime.getTime()) {
            throw new ValidationException(String.format(INCORRECT_EVENT_INTERVAL, startTime, endTime));
        }
    }
}

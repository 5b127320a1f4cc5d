/*
 * Guards calendardaybreak rows before insert and update. Both times must be set, start must not be
 * after end, and the interval must not overlap another break of the same calendar day. The overlap
 * check queries the same table, leaves out the row itself when it already has an id, and throws
 * with the first conflicting break found.
 */
package ru.ip.server.logic.system;

import java.sql.Time;

import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "calendardaybreak")
public class CalendarDayBreakSystemLogic implements SystemLogicInterface {

    public static final String CALENDAR_DAY_ID_FIELD = "calendarDayId";
    public static final String START_TIME_FIELD = "startTime";
    public static final String END_TIME_FIELD = "endTime";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    /**
     * The null checks must come before the after() call, which would fail on a null time.
     */
    private void beforeSave(EntityDTO entityDTO) {
        Time startTime = entityDTO.getAsTime(START_TIME_FIELD);
        Time endTime = entityDTO.getAsTime(END_TIME_FIELD);
        if (startTime == null) {
            throw new LocalizedValidationException("ValidationUtils.checkFieldEmpty", START_TIME_FIELD);
        }
        if (endTime == null) {
            throw new LocalizedValidationException("ValidationUtils.checkFieldEmpty", END_TIME_FIELD);
        }
        // Only a start after the end is rejected, so 12:00–11:00 fails while 12:00–12:00 passes.
        if (startTime.after(endTime)) {
            throw new LocalizedValidationException("ValidationUtils.common.start_more_than_finish", startTime, endTime);
        }

        checkIntersections(entityDTO.getId(), entityDTO.getAsInteger(CALENDAR_DAY_ID_FIELD), startTime, endTime);
    }

    /**
     * Переданный интервал не должен попадать в диапазон установленных разрывов.
     * DayBreakId позволяет не учитывать тот разрыв, который найден в данный момент
     */
    private void checkIntersections(Integer breakId, Integer calendarDayId, Time startTime, Time endTime) {
        // Three cases count as a conflict: an existing break holds the new start, holds the new
        // end, or lies wholly inside the new interval. All bounds are inclusive, so 10:00–11:00
        // and 11:00–12:00 conflict because they share 11:00.
        String checkQuery = "calendarDayId=:_c_day_id and (startTime <= :_st_time and endTime >= :_st_time or startTime <= :_en_time and endTime >= :_en_time or startTime >= :_st_time and endTime <= :_en_time )";
        SimpleQuery simpleQuery = QueryUtils.select()
                .from("calendardaybreak")
                .where(checkQuery)
                .bind("_c_day_id", calendarDayId)
                .bind("_st_time", startTime)
                .bind("_en_time", endTime);
        // An insert has no id, so it is compared with every break of the day. An update leaves out
        // its own row, which would otherwise always conflict with its stored version.
        if (breakId != null) {
            simpleQuery.andWhere("calendarDayBreakId<>:_b_id").bind("_b_id", breakId);
        }
        EntityDTO conflictBreak = simpleQuery.getRecord();

        // A non-empty result is a clash, and its times and id go into the message.
        if (!CommonUtils.isEmpty(conflictBreak)) {
            throw new ValidationException("Conflict break found: " + conflictBreak.getAsTime(START_TIME_FIELD) + " - " +
                    conflictBreak.getAsTime(END_TIME_FIELD) + " (see dayBreakId=" + conflictBreak.getId() + ")");
        }
    }
}

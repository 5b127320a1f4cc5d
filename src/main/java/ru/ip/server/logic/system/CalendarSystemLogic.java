/*
 * After a calendar row is inserted, creates one calendarday row for each day from Monday to Sunday
 * through a direct insert. This is skipped during workspace deploy or unload import. Monday to
 * Friday become working days with full-day hours, and the weekend becomes non-working days without
 * times. The other hooks are empty.
 */
package ru.ip.server.logic.system;

import java.sql.Time;
import java.time.DayOfWeek;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.calendar.DayType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.utils.ContextUtils;

@SystemTableName(name = "calendar")
public class CalendarSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        // Either environment flag being true skips day creation, and each flag defaults to false
        // when absent.
        if (!ContextUtils.getBooleanEnvVar("__is_workspace_deploying", false) && !ContextUtils.getBooleanEnvVar("__isUnloadImporting", false)) {
            // DayOfWeek numbers run from MONDAY=1 to SUNDAY=7, and the upper bound of SUNDAY+1
            // makes the loop include 7, giving seven days.
            for (int i = DayOfWeek.MONDAY.getValue(); i < (DayOfWeek.SUNDAY.getValue() + 1); i++) {
                createCalendarDay(entityDTO.getId(), i);
            }
        }
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    private void createCalendarDay(Integer calendarId, Integer dayOfWeek) {
        EntityDTO day = new EntityDTO(EntityNameConstants.CALENDARDAY);
        // Numbers 1–5 are working days, and 6 (Saturday) and 7 (Sunday) are non-working.
        DayType dayType = dayOfWeek < 6 ? DayType.WORKING : DayType.NONWORKING;
        day.set("calendarId", calendarId);
        day.set("dayOfWeek", dayOfWeek);
        day.set("dayType", dayType.getName());
        day.set("displayName", StringUtils.capitalize(LocalizationUtils.getLocalizedDayOfWeek(dayOfWeek)));
        // Only working days get hours, from 00:00 to 23:59, and non-working days are left with no
        // start or end.
        if (DayType.WORKING.equals(dayType)) {
            day.set("startTime", Time.valueOf("00:00:00"));
            day.set("endTime", Time.valueOf("23:59:00"));
        }

        DatabaseUtils.directInsert(day);
    }
}

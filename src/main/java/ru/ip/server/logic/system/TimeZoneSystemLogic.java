/*
 * Validates the zone identifier held in a TimeZone record's short name on both insert and update.
 * It rejects blank or unknown identifiers, then stores the zone's current UTC offset in minutes in
 * the record's gmtOffset field.
 */
package ru.ip.server.logic.system;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;

@SystemTableName(name = "TimeZone")
public class TimeZoneSystemLogic implements SystemLogicInterface {

    private static final String AVAILABLE_ZONE_NAMES_MESSAGE = "See available names in Canonical_ID field at https://www.joda.org/joda-time/timezones.html";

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
     * The offset is taken at the moment of saving, so for zones with daylight saving the stored
     * value depends on the date of the save. For example, a zone that is three hours ahead stores
     * 180.
     */
    void beforeSave(EntityDTO entityDTO) {
        String zoneName = entityDTO.getShortName();
        // This check comes first because DateTimeZone.forID treats null as the default zone
        // instead of rejecting it.
        if (zoneName == null || zoneName.isEmpty()) {
            throw new ValidationException(String.format("Please provide timeZone shortName. %s", AVAILABLE_ZONE_NAMES_MESSAGE));
        }
        try {
            DateTimeZone dateTimeZone = DateTimeZone.forID(zoneName);
            long offsetInMilliseconds = dateTimeZone.getOffset(DateTime.now().getMillis());
            long minutes = TimeUnit.MILLISECONDS.toMinutes(offsetInMilliseconds);
            entityDTO.set("gmtOffset", minutes);
        } catch (Exception e) {
            throw new ValidationException(String.format("Illegal timeZone shortName: %s. %s", zoneName, AVAILABLE_ZONE_NAMES_MESSAGE));
        }
    }
}

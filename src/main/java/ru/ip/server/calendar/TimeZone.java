/*
 * Read-only time zone record taken from a TimeZone entity row. The short-name and id constructors
 * look the row up and hand it to the EntityDTO constructor, which copies the id, names and GMT
 * offset. A lookup that finds nothing, or an empty DTO, ends in IllegalArgumentException.
 */
package ru.ip.server.calendar;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class TimeZone {

    /**
     * Left out of Jackson output, so serialized zones carry only names and offset.
     */
    @JsonIgnore
    private final Integer timeZoneId;

    private final String shortName;

    private final String displayName;

    private final Integer gmtOffset;

    public TimeZone(String shortName) {
        this(Optional.ofNullable(QueryUtils.getRecordByShortName("TimeZone", shortName))
                .orElseThrow(() -> new IllegalArgumentException("timeZone with name " + shortName + " not found")));
    }

    public TimeZone(Integer timeZoneId) {
        this(Optional.ofNullable(QueryUtils.getRecordById("TimeZone", timeZoneId))
                .orElseThrow(() -> new IllegalArgumentException("timeZone with id " + timeZoneId + " not found")));
    }

    public TimeZone(EntityDTO timeZoneDTO) {
        // The check uses CommonUtils.isEmpty, so it can reject more than the null the message
        // names.
        if (CommonUtils.isEmpty(timeZoneDTO)) {
            throw new IllegalArgumentException("timeZoneDTO can't be null");
        }

        this.timeZoneId = timeZoneDTO.getId();
        this.shortName = timeZoneDTO.getAsString("shortName");
        this.displayName = timeZoneDTO.getAsString("displayName");
        this.gmtOffset = timeZoneDTO.getAsInteger("gmtOffset");
    }

    public Integer getTimeZoneId() {
        return timeZoneId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getGmtOffset() {
        return gmtOffset;
    }
}

/*
 * Calendar units for Joda-Time date arithmetic. Each constant shifts a DateTime forward or back by
 * a count of its unit, truncates a DateTime to the start of its unit, and turns a count into a
 * Period. QUARTER and HALFYEAR have no Joda field of their own, so they delegate to MONTH with the
 * count multiplied by three or six. fromString maps a name to a constant after upper-casing it.
 */
package ru.ip.server.measureunit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Period;

import ru.ip.server.utils.CommonUtils;

public enum TimeUnits {

    SECOND {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            // Negative counts move backwards, since Joda's plus methods accept them.
            return startDateTime.plusSeconds(unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return startDatetime.minusSeconds(unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            // Only milliseconds are cleared, e.g. 10:15:42.731 becomes 10:15:42.000.
            return dateTime.withMillisOfSecond(0);
        }

        @Override
        public Period toPeriod(int unitCount) {
            return Period.seconds(unitCount);
        }
    },

    MINUTE {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            return startDateTime.plusMinutes(unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return startDatetime.minusMinutes(unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            // E.g. 10:15:42.731 becomes 10:15:00.000, keeping the input's time zone.
            return dateTime.withSecondOfMinute(0).withMillisOfSecond(0);
        }

        @Override
        public Period toPeriod(int unitCount) {
            return Period.minutes(unitCount);
        }
    },

    HOUR {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            return startDateTime.plusHours(unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return startDatetime.minusHours(unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            // E.g. 10:15:42.731 becomes 10:00:00.000.
            return dateTime.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        }

        @Override
        public Period toPeriod(int unitCount) {
            return Period.hours(unitCount);
        }
    },

    DAY {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            return startDateTime.plusDays(unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return startDatetime.minusDays(unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            // Midnight of the same day in the input's zone; Joda's withTime throws if that local
            // midnight does not exist because of a daylight-saving gap.
            return dateTime.withTime(0,0,0,0);
        }

        @Override
        public Period toPeriod(int unitCount) {
            return Period.days(unitCount);
        }
    },

    WEEK {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            return startDateTime.plusWeeks(unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return startDatetime.minusWeeks(unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            // Weeks start on Monday: a Sunday moves back six days to the Monday of its ISO week,
            // then to midnight.
            return dateTime.withDayOfWeek(DateTimeConstants.MONDAY).withTime(0,0,0,0);
        }

        @Override
        public Period toPeriod(int unitCount) {
            return Period.weeks(unitCount);
        }
    },

    MONTH {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            // Joda clamps to the target month's last day, e.g. the 31st of January plus one month
            // gives the 28th or 29th of February.
            return startDateTime.plusMonths(unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return startDatetime.minusMonths(unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            // E.g. the 17th at 10:15 becomes the 1st of the same month at 00:00.
            return dateTime.withDayOfMonth(1).withTime(0,0,0,0);
        }

        @Override
        public Period toPeriod(int unitCount) {
            return Period.months(unitCount);
        }
    },

    QUARTER {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            // E.g. 2 quarters adds 6 months; month-end clamping works as in MONTH.
            return MONTH.plusInterval(startDateTime, 3 * unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return MONTH.minusInterval(startDatetime, 3 * unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            return dateTime;
        }

        @Override
        public Period toPeriod(int unitCount) {
            // The Period is in months, so toPeriod(1) gives a 3-month Period rather than a
            // separate quarter field.
            return MONTH.toPeriod(3 * unitCount);
        }
    },

    HALFYEAR {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            // E.g. 1 half-year adds 6 months through MONTH.
            return MONTH.plusInterval(startDateTime, 6 * unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return MONTH.minusInterval(startDatetime, 6 * unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            return dateTime;
        }

        @Override
        public Period toPeriod(int unitCount) {
            return MONTH.toPeriod(6 * unitCount);
        }
    },

    YEAR {
        @Override
        public DateTime plusInterval(DateTime startDateTime, int unitCount) {
            // Joda clamps a 29th of February plus one year to the 28th of February.
            return startDateTime.plusYears(unitCount);
        }
        @Override
        public DateTime minusInterval(DateTime startDatetime, int unitCount) {
            return startDatetime.minusYears(unitCount);
        }

        @Override
        public DateTime getStartOf(DateTime dateTime) {
            // First day of the same year at midnight.
            return dateTime.withDayOfYear(1).withTime(0,0,0,0);
        }

        @Override
        public Period toPeriod(int unitCount) {
            return Period.years(unitCount);
        }
    };

    /**
     * Each constant implements all four operations; a count of zero returns the input time
     * unchanged, and negative counts reverse direction.
     */
    public abstract DateTime plusInterval(DateTime startDateTime, int unitCount);
    public abstract DateTime minusInterval(DateTime startDatetime, int unitCount);

    public abstract DateTime getStartOf(DateTime dateTime);
    public abstract Period toPeriod(int unitCount);
    
    @Override
    public String toString(){
        // Returns the constant name, the same upper-case form that fromString looks up.
        return super.toString();
    }

    public static TimeUnits fromString(String inpString) {
        // A null input gives null rather than an exception; upper-casing lets "day" or "Day" find
        // DAY.
        if (inpString == null)
            return null;
        inpString = inpString.toUpperCase();
        return CommonUtils.searchEnumItemByName(TimeUnits.class, inpString);
    }
}

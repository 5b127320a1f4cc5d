package ru.ip.server.calendar;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.Period;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.LocalizedServerException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * CalendarEngine - implement Services for CalendarDescription and CalendarEvents
 * Libraries used {@link org.joda.time JodDate}
 */
public class CalendarEngine {
    private static final Log log = Log.getLogger(CalendarEngine.class.getName());

    private final CalendarDescription calendarDescription;
    private final DateTimeZone timeZone;
    private final CalendarEvents calendarEvents;
    /**
     * Engine state is shared through these fields by plus, minus and delta, so one instance must
     * not run two calls at the same time.
     */
    private DateTime startTime;
    private DateTime currentTime;
    private DateTime endTime;
    private Period period;
    private Period chunk;
    /**
     * When false, no events are loaded and only weekday hours and breaks apply.
     */
    private Boolean includeEvents=true;
    private List<CalendarEvent> eventList=null;
    private ListIterator<CalendarEvent> eventIterator=null;
    private CalendarEvent nextEvent;



    /**
     * CalendarEngine Constructor
     * @param calendarDescription - Calendar Description model
     */
    public CalendarEngine(CalendarDescription calendarDescription) {
        this.calendarDescription = calendarDescription;
        this.timeZone = this.calendarDescription.getTimeZone();
        this.calendarEvents = CalendarEvents.getCalendarEvents(calendarDescription.getCalendarId());
    }


    /**
     * CalendarEngine Constructor
     * @param calendarDescription - Calendar Description model
     * @param calendarEvents - Calendar Events model
     */
    public CalendarEngine(CalendarDescription calendarDescription, CalendarEvents calendarEvents) {
        this.calendarDescription = calendarDescription;
        this.timeZone = this.calendarDescription.getTimeZone();
        this.calendarEvents = calendarEvents;
    }

    /**
     * CalendarEngine Constructor
     * @param calendarDescription - Calendar Description model
     * @param dateTimeZone - Date Time Zone
     */
    public CalendarEngine(CalendarDescription calendarDescription, DateTimeZone dateTimeZone) {
        this.calendarDescription = calendarDescription;
        this.timeZone = dateTimeZone;
        this.calendarEvents = CalendarEvents.getCalendarEvents(calendarDescription.getCalendarId());
    }

    /**
     * CalendarEngine Constructor
     * @param calendarDescription - Calendar Description model
     * @param dateTimeZone - Date Time Zone
     * @param calendarEvents- Calendar Events model
     */
    public CalendarEngine(CalendarDescription calendarDescription, DateTimeZone dateTimeZone, CalendarEvents calendarEvents) {
        this.calendarDescription = calendarDescription;
        this.timeZone = dateTimeZone;
        this.calendarEvents = calendarEvents;
    }

    /**
     * CalendarEngine Constructor
     * @param calendarName - Calendar Description model name
     */
    public CalendarEngine(String calendarName) {
        this.calendarDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
        this.timeZone = this.calendarDescription.getTimeZone();
        this.calendarEvents = CalendarEvents.getCalendarEvents(calendarDescription.getCalendarId());
    }

    /**
     * CalendarEngine Constructor
     * @param calendarName - Calendar Description model name
     * @param dateTimeZone - Date Time Zone
     */
    public CalendarEngine(String calendarName, DateTimeZone dateTimeZone) {
        this.calendarDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
        this.timeZone = CommonUtils.nullSub(dateTimeZone, this.calendarDescription.getTimeZone());
        this.calendarEvents = CalendarEvents.getCalendarEvents(calendarDescription.getCalendarId());
    }

    public Boolean getIncludeEvents() {
        return includeEvents;
    }



    public void setIncludeEvents(Boolean includeEvents) {
        this.includeEvents = includeEvents;
    }

    /**
     * Advance inpDateTime to next nearest working day+time if inpTime time placed in lunch break
     * @param dateTime
     * @return
     */
    public DateTime moveToBreakEnd(DateTime dateTime){
        // Outside working days, working hours, or when the day has no breaks, the time is returned
        // unchanged.
        CalendarDay calendarDay = calendarDescription.getDay(dateTime.getDayOfWeek());
        if (!calendarDay.isWorkingDay() || CommonUtils.isEmpty(calendarDay.getDayBreaks())) {
            return dateTime;
        }
        LocalTime localTime = dateTime.toLocalTime();
        if (!calendarDay.isInWorkTime(localTime)) return dateTime;
        for(CalendarDayBreak dayBreak : calendarDay.getDayBreaks()){
            if (dayBreak.isInBreakTime(localTime)) {
                // in Day Breaks
                return CalendarUtils.setLocalTime(dateTime,dayBreak.getEndTime());
            }
        }
        return dateTime; // Not in any Days Breaks
    }

    /**
     * Move inpDateTime to previous nearest working day+time if inpTime time placed in lunch break
     * @param dateTime
     * @return
     */
    public DateTime moveToBreakStart(DateTime dateTime){
        CalendarDay calendarDay = calendarDescription.getDay(dateTime.getDayOfWeek());
        if (!calendarDay.isWorkingDay() || CommonUtils.isEmpty(calendarDay.getDayBreaks())) {
            return dateTime;
        }
        LocalTime localTime = dateTime.toLocalTime();
        if (!calendarDay.isInWorkTime(localTime)) return dateTime;
        for(CalendarDayBreak dayBreak : calendarDay.getDayBreaks()){
            if (dayBreak.isInBreakTime(localTime)) {
                // in Day Breaks
                return CalendarUtils.setLocalTime(dateTime,dayBreak.getStartTime());
            }
        }
        return dateTime; // Not in any Days Breaks
    }

    /**
     *  plus(DateTime inpDateTime, Period inpPeriod) -  return DateTime inpDateTime + Period inpPeriod
     *  Algorithm: In the Event List collect all event from inpDateTime
     *             Find (next Event) or (start next WorkingDay or add Period in current WorkingDay)
     *          - If Event is WORKING: Add found_period or period to currentTime
     *                                 if Event is finished: runNextEvent
     *          - If NextDay is WorkingDay then  Add found_period or period to currentTime
     *          - Current Day is Finished - find nextWorkingDay and Process without Breaks
     * @param inpDateTime - start DateTime
     * @param inpPeriod - plus working Period
     * @return
     */
    public DateTime plus(final DateTime inpDateTime, final Period inpPeriod) {
        int countLoop = 1;
        // Works in the calendar's zone, so the weekday and the local day hours are read in that
        // zone.
        startTime = inpDateTime.withZone(this.timeZone);
        // Starting inside a lunch break counts from the break end.
        currentTime = moveToBreakEnd(startTime);
        period = inpPeriod;
        initForwardEventList();
        // Loops until the whole working period is spent. Each step either uses some working time
        // or moves to the next day or event, and the loop is capped at 10000 steps so a calendar
        // with no working time raises an error instead of spinning forever.
        while (CommonUtils.isMore(this.period, Period.ZERO)) {
            if (countLoop > 10000) {
                throw new LocalizedServerException("CalendarEngine.plusTooManyLoops",
                        calendarDescription.getDisplayName(), startTime, inpPeriod);
            }
            countLoop++;
            chunk = null;
            // Checks the event first, so an event covering currentTime replaces the weekday rules
            // for that stretch.
            plusCheckException();
            CalendarDay calendarDay = calendarDescription.getDay(currentTime.getDayOfWeek());
            if (!calendarDay.isWorkingDay()) {
                currentTime = startNextDay(currentTime);
            }
            else {
                // Current Day is Working
                LocalTime localTime = currentTime.toLocalTime();
                if (calendarDay.isBeforeStart(localTime)) {
                    currentTime = CalendarUtils.setLocalTime(currentTime, calendarDay.getStartTime());
                    chunk = calendarDay.getPeriod();
                    plusChunk();
                }
                else
                    if (calendarDay.isInWorkTime(localTime)){
                        chunk = new Period(localTime,calendarDay.getEndTime());
                        plusChunk();
                    }
                    else {
                        // Over working day
                        currentTime = startNextDay(currentTime);
                    }
            }
            // currentTime passed the start of nextEvent
            if (nextEvent != null && CommonUtils.isMore(currentTime, nextEvent.getStart()) ) {
                // Correct by nextEvent.
                if(!nextEvent.isWorkingTime()){
                   // Add nexEvent Period to inpPeriod & continue
                   Period correctionPeriod = new Period(nextEvent.getStart(), currentTime);
                   // An event already ended adds its whole period and is passed over
                   if (CommonUtils.isLessOrEqual(nextEvent.getEnd(), currentTime)) {
                       correctionPeriod = nextEvent.getPeriod();
                       nextEvent = getNextEvent();
                   }
                   period = period.plus(correctionPeriod);
                   continue;
                }
                // nextEvent.isWorkingTime
                boolean goNextEvent = false;
                Period correctionPeriod = new Period(nextEvent.getStart(), currentTime);
                if (CommonUtils.isLessOrEqual(nextEvent.getEnd(), currentTime)) {
                    correctionPeriod = nextEvent.getPeriod();
                    goNextEvent = true;
                }
                if (CommonUtils.isLessOrEqual(correctionPeriod, this.period)) {
                    this.period = this.period.minus(correctionPeriod);
                }
                else {
                    // Anchors at the event start rather than currentTime, since the remaining
                    // period must be counted inside the event's working time.
                    currentTime = nextEvent.getStart().plus(this.period);
                    this.period = Period.ZERO;
                }
                if (goNextEvent) {
                    nextEvent = getNextEvent();
                }
            }
        } // while
        return currentTime;
    }

    /**
     *  Plus: check Exceptions in current_ events list
     *     if currentTime in nextEvent
     *       if nextEvent is working time -form chunk = Period(currentTime, nextEvent.end)  and plusChunk
     *       if nextEvent is NOT working time -Shift currentTime
     *       nextEvent = getNextEvent
     */
    private void plusCheckException() {
        // Only nextEvent is checked, so events must come in time order from getForwardEvens. An
        // event that began before currentTime is handled here. Events at or after it are handled
        // after the day step.
        if (nextEvent != null && nextEvent.isInEvent(currentTime)) {
            if(!nextEvent.isWorkingTime()){
                // Non Working Event shift currentTime
                currentTime = nextEvent.getEnd();
            }
            else {
                // Working Event with substituted WorkingDay.Working time
                chunk = new Period(currentTime, nextEvent.getEnd());
                // Working time inside an event uses the event bounds, not the weekday hours.
                // plusChunk limits the step to the period that is left.
                plusChunk();
            }
            nextEvent = getNextEvent();
        }  //  if (nextEvent.isInEvent(currentTime)
    }




    /**
     * When includeEvents is false, eventList stays null, so getNextEvent returns null and only the
     * weekday rules apply.
     */
    private void initForwardEventList() {
        if(this.includeEvents){
            eventList = calendarEvents.getForwardEvens(startTime);
            eventIterator = eventList.listIterator();
            nextEvent = getNextEvent();
        }
    }


    private void initBackwardEventList() {
        if(this.includeEvents){
            eventList = calendarEvents.getBackwardEvens(endTime);
            eventIterator = eventList.listIterator();
            nextEvent = getNextEvent();
        }
    }

    /**
     * Returns null once the list is used up, and every event check is guarded by that null.
     */
    private CalendarEvent getNextEvent() {

        if (eventList != null) {
            if (eventIterator==null) eventIterator = eventList.listIterator();
            if (eventIterator.hasNext()) {
                return eventIterator.next();
            }
        }
        return null;
    }

    /**
     * Plus(Start day) current chunk to Start currentTime
     * if chunk is > this.period then add only this.period
     */
    private void plusChunk(){
        if (chunk == null) throw new ServerException("chunk is NULL");
        // Adds at most the remaining period, so a chunk never overshoots the target.
        Period toAdd = CommonUtils.isMore(this.chunk, this.period) ? this.period : this.chunk;
        this.currentTime = this.currentTime.plus(toAdd);
        this.period = this.period.minus(toAdd);
        chunk = null;
        // Exclude Break Time
        CalendarDay calendarDay = calendarDescription.getDay(currentTime.getDayOfWeek());
        if(CommonUtils.isEmpty(calendarDay.getDayBreaks())) return;
        List<String> processedDayBreakIds = new ArrayList<>();
        // Compares only the day of year, so the same calendar date in another year also counts as
        // the start day.
        boolean isSameAsStartDay = startTime.getDayOfYear() == currentTime.getDayOfYear();
        final LocalTime startLocalTime = startTime.toLocalTime();
        // Repeats the break pass until a pass handles no new break: shifting currentTime past one
        // break can carry it past a later break on the same day. Each break id is applied at most
        // once per chunk, so the loop ends after at most (break count + 1) passes. The counter
        // starts at -1 so the first pass always runs even when the list is empty.
        for(int currentBreaksCnt = -1; currentBreaksCnt != processedDayBreakIds.size(); currentBreaksCnt = processedDayBreakIds.size()){
            calendarDay.getDayBreaks().stream().filter(b-> !processedDayBreakIds.contains(b.getId()))
                    .forEach(dayBreak -> {
                // On the start day a break is skipped when the start time is not strictly before
                // the break start. The start was already moved out of any break by moveToBreakEnd,
                // so that break lies wholly before the start and has no time to add.
                if (currentTime.toLocalTime().isAfter(dayBreak.getEndTime()) &&
                        (!isSameAsStartDay || startLocalTime.isBefore(dayBreak.getStartTime()))) {
                    // currentTime after BreakTime => add Break Time
                    this.currentTime = this.currentTime.plus(dayBreak.getPeriod());
                    processedDayBreakIds.add(dayBreak.getId());
                } else
                if(dayBreak.isInBreakTime(currentTime.toLocalTime())){
                    // currentTime in BreakTime => add Period time_err_phaze
                    Period breakDelta = new Period(dayBreak.getStartTime(), currentTime.toLocalTime());
                    this.currentTime = CalendarUtils.setLocalTime(currentTime,dayBreak.getEndTime());
                    this.currentTime = this.currentTime.plus(breakDelta);
                    processedDayBreakIds.add(dayBreak.getId());
                } // else skip
            }); // calendarDay.getDayBreaks()) {

            // if currentTime is After calendarDay.getEndTime() => add unEndedTime to this.period
            if (currentTime.toLocalTime().isAfter(calendarDay.getEndTime())) {
                this.period = this.period.plus(new Period(calendarDay.getEndTime(), currentTime.toLocalTime()));
            }
        } // repeat until no more breaks are processed

    }  // plusChunk


    /**
     minus(DateTime inpDateTime, Period inpPeriod) →   DateTime inpDateTime – Period inpPeriod
     Алгоритмическая идея:
     На текущей дате в Events  "исключения" найти ближайшее событие.
       (Если событие не рабочее - сдвинуть currentTime), тогда берем следующее событие в списке
     Далее рабочие интервалы дней вычитаются из inpPeriod, двигаясь назад, пока inpPeriod не исчерпан
     * @param inpDateTime
     * @param inpPeriod
     * @return
     */
    public DateTime minus(final DateTime inpDateTime, final Period inpPeriod){
        this.endTime =  inpDateTime.withZone(this.timeZone);
        this.currentTime = moveToBreakStart(this.endTime);
        this.period = inpPeriod;
        this.initBackwardEventList();
        int countLoop = 1;
        while (CommonUtils.isMore(period, Period.ZERO)) {
            if (countLoop > 10000) {
                throw new LocalizedServerException("CalendarEngine.minusTooManyLoops",
                        calendarDescription.getDisplayName(), startTime, inpPeriod);
            }
            countLoop++;
            chunk = null;
            // If currentTime in_Event_NOW then pass not_working Events & plus working chunk
            if (nextEvent != null && nextEvent.isInEvent(currentTime)) {
                log.trace(() -> "TIME: " + currentTime + " included in to Event: " + nextEvent);
                if (nextEvent.isWorkingTime()) {
                    // Inside a working event, count back to the event start. If currentTime is not
                    // before the event end, the full event period is used.
                    if (CommonUtils.isLess(currentTime, nextEvent.getEnd()))
                        chunk = new Period(nextEvent.getStart(), currentTime);
                    else
                        chunk = nextEvent.getPeriod();
                    minusChunk();
                }
                else {
                    // Inside a non-working event no time is spent. The day step below then moves
                    // currentTime back.
                    chunk = Period.ZERO;
                }
                nextEvent = getNextEvent();
            } // if currentTime in_Event_NOW
            // Add previous working chunk to currentDateTime:
            CalendarDay cDay = calendarDescription.getDay(currentTime.getDayOfWeek());
            if (!cDay.isWorkingDay()) {
                this.currentTime = endPrevDay(currentTime);
            }
            else {
                LocalTime localTime = currentTime.toLocalTime();
                // At or before the day start nothing can be spent on this day, so move to the end
                // of the previous day.
                if (CommonUtils.isLessOrEqual(localTime,cDay.getStartTime())){
                    this.currentTime = endPrevDay(currentTime);
                }
                else if(cDay.isAfterEnd(localTime)){
                    chunk = cDay.getPeriod();
                    this.currentTime = CalendarUtils.setLocalTime(currentTime,cDay.getEndTime());
                    minusChunk();
                }
                else if(cDay.isInWorkTime(localTime)) {
                    chunk = new Period(cDay.getStartTime(), localTime);
                    minusChunk();
                }
                else {
                    this.currentTime = endPrevDay(currentTime);
                }
            }
            // Check current_event and exception NON working event
            // Add chunk: if non_working try to get next Event
            // else add non working chunk to minus
            if (nextEvent != null && CommonUtils.isLessOrEqual(currentTime, nextEvent.getEnd()) ) {
                // Correct by nextEvent.
                if (!nextEvent.isWorkingTime()) {
                    // A gap of exactly 1 ms is treated as zero. This fits day ends taken from
                    // getDayEnd, which may sit 1 ms before midnight; that value comes from
                    // CalendarUtils.
                    Period oneMSec = new Period(0,0,0,1);
                    chunk = new Period(currentTime, nextEvent.getEnd());
                    if (CommonUtils.isSame(oneMSec,chunk))  chunk = Period.ZERO;
                    // A non-working event passed while going back gives its overlap back to the
                    // period. currentTime then jumps to the event start.
                    this.period = this.period.plus(chunk);
                    this.currentTime = nextEvent.getStart();
                    this.nextEvent = getNextEvent();
                    continue;
                }
                // nextEvent.isWorkingTime
                boolean goNextEvent = false;
                // A working event crossed backwards costs its time, either up to the event end or
                // its full length when currentTime is before its start.
                chunk = new Period(currentTime, nextEvent.getEnd());
                if (CommonUtils.isLess(currentTime, nextEvent.getStart())) {
                    chunk = nextEvent.getPeriod();
                    goNextEvent = true;
                }
                if (CommonUtils.isLessOrEqual(chunk, this.period)) {
                    this.period = this.period.minus(chunk);
                }
                else {
                    // Too little period left, so the result lands inside the event: its end minus
                    // the remainder.
                    this.currentTime = nextEvent.getEnd().minus(this.period);
                    this.period = Period.ZERO;
                }
                if (goNextEvent)
                    nextEvent = getNextEvent();
            }
        } // while
        return currentTime;
    }


    /**
     * Minus from end_day current chunk to currentTime
     * if chunk is > this.period then minus only this.period
     */
    private void minusChunk(){
        if (chunk == null) throw new ServerException("chunk is NULL");
        Period delta = CommonUtils.isMore(this.chunk, this.period) ? this.period : this.chunk;
        this.period = this.period.minus(delta);
        this.currentTime = this.currentTime.minus(delta);
        chunk=null;

        // Exclude Break Time
        final CalendarDay calendarDay = calendarDescription.getDay(currentTime.getDayOfWeek());

        if(CommonUtils.isEmpty(calendarDay.getDayBreaks())) return;

        List<String> processedDayBreakIds = new ArrayList<>();
        boolean isSameAsStartDay = endTime.getDayOfYear() == currentTime.getDayOfYear();
        final LocalTime startLocalTime = endTime.toLocalTime();
        // Mirror of the plusChunk loop, run backwards. It repeats until a pass applies no new
        // break, and each break id is applied at most once.
        for(int currentBreaksCnt = -1; currentBreaksCnt != processedDayBreakIds.size(); currentBreaksCnt = processedDayBreakIds.size()){
            calendarDay.getDayBreaks().stream().filter(d -> !processedDayBreakIds.contains(d.getId())).forEach(dayBreak -> {
                // On the end day a break is skipped unless it ends strictly before the end time.
                // The end time was already moved out of any break by moveToBreakStart.
                if (currentTime.toLocalTime().isBefore(dayBreak.getStartTime()) &&
                        (!isSameAsStartDay || startLocalTime.isAfter(dayBreak.getEndTime()))) {
                    // currentTime before BreakTime => minus Break Time
                    this.currentTime = this.currentTime.minus(dayBreak.getPeriod());
                    processedDayBreakIds.add(dayBreak.getId());
                } else
                if (dayBreak.isInBreakTime(currentTime.toLocalTime())) {
                    // currentTime in BreakTime => corrTime = Period(currentTime, EndBreak)
                    // delta= from BeginBreak
                    Period breakDelta = new Period(currentTime.toLocalTime(), dayBreak.getEndTime());
                    this.currentTime = CalendarUtils.setLocalTime(currentTime, dayBreak.getStartTime());
                    this.currentTime = this.currentTime.minus(breakDelta);
                    processedDayBreakIds.add(dayBreak.getId());
                } //else skip
            }); // Calendar_day_Breaks

            // if currentTime is before calendarDay.getStartTime() →minus unEndedTime to this.period
            if (currentTime.toLocalTime().isBefore(calendarDay.getStartTime())) {
                this.period = this.period.minus(new Period(calendarDay.getStartTime(), currentTime.toLocalTime()));
            }
        } // repeat until no more breaks are processed
    }  // minusChunk

    /**
     * Get Delta from from stTime to enTime
     * @param stDateTime - Start Time
     * @param enDateTime - End time
     * @return deltaTime from stTime to enTime
     */
    public Period delta(final DateTime stDateTime, final DateTime enDateTime){
        // Ends that fall inside a break are clamped so break time is not counted. The loop is
        // capped at 1000 steps, fewer than plus and minus allow.
        this.startTime = moveToBreakEnd(stDateTime.withZone(this.timeZone));
        this.endTime = moveToBreakStart(enDateTime.withZone(this.timeZone));
        currentTime =  startTime;
        this.period = Period.ZERO;
        this.chunk = null;
        this.initForwardEventList();
        int countLoop = 1;
        while (CommonUtils.isLess(currentTime, endTime)) {
            if (countLoop > 1000) {
                throw new LocalizedServerException("CalendarEngine.deltaTooManyLoops",
                        calendarDescription.getDisplayName(), endTime, startTime);
            }
            countLoop++;
            chunk = null;
            this.deltaCheckException();
            CalendarDay cDay = calendarDescription.getDay(currentTime.getDayOfWeek());
            // if current day is not working → NextDay
            if (!cDay.isWorkingDay() ) {
                currentTime=startNextDay(currentTime);
            }
            else {
                // Current Day is Working
                DateTime cDayEnd = CalendarUtils.getDayEnd(currentTime);
                // If endTime is at or after the end of this day, the rest of the working day
                // counts. Otherwise this is the last day and counting stops at endTime.
                if (CommonUtils.isLessOrEqual(cDayEnd,endTime)){
                    // EndTime is over current day →  add current period TO delta
                    LocalTime localTime = currentTime.toLocalTime();
                    if (cDay.isBeforeStart(localTime)) {
                        chunk = cDay.getPeriod();
                        this.period = this.period.plus(chunk);
                        this.currentTime = CalendarUtils.setLocalTime(currentTime,cDay.getEndTime());
                    }
                    else
                        if (cDay.isInWorkTime(localTime)){
                        chunk = new Period(localTime,cDay.getEndTime());
                        // Takes away the break time after localTime. A break that ends before
                        // localTime is left alone.
                        for(CalendarDayBreak dayBreak : cDay.getDayBreaks()) {
                            if (CommonUtils.isLessOrEqual(localTime,dayBreak.getStartTime()))
                                // before break → exclude whole break
                                chunk = chunk.minus(dayBreak.getPeriod());
                            else
                            if (dayBreak.isInBreakTime(localTime)) {
                               chunk=  chunk.minus(new  Period(localTime,dayBreak.getEndTime()));
                            }// endBreak  →   no chunk correction
                        }
                        this.period = this.period.plus(chunk);
                        this.currentTime = CalendarUtils.setLocalTime(currentTime,cDay.getEndTime());
                        } // currentTime is in WorkingDay.WorkingTime
                        else {
                            // Over working day
                            this.currentTime = startNextDay(currentTime);
                        }
                }
                else
                {
                    LocalTime endLocalTime = endTime.toLocalTime();
                    LocalTime localTime = currentTime.toLocalTime();
                    if(CommonUtils.isLess(endLocalTime, cDay.getStartTime())){  // Before DayStart
                        chunk = Period.ZERO;
                    }
                    else if(CommonUtils.isLessOrEqual(cDay.getStartTime(),endLocalTime) &&
                            CommonUtils.isLess(endLocalTime, cDay.getEndTime())) { // In WorkingDay
                        if (CommonUtils.isLessOrEqual(localTime, cDay.getStartTime())){
                            chunk = workPeriod(cDay, cDay.getStartTime(), endLocalTime);
                        }
                        else{
                            chunk = workPeriod(cDay, localTime, endLocalTime);
                        }
                    }
                    else {        // After Day End
                        if (CommonUtils.isLessOrEqual(localTime, cDay.getStartTime()))
                            chunk = cDay.getPeriod();
                        else {
                            chunk = workPeriod(cDay, localTime, cDay.getEndTime());
                        }
                    }  // else after Day End
                    this.period = this.period.plus(chunk);
                    // The last day is done, so jump to endTime and let the while condition stop.
                    this.currentTime = endTime;
                }

            }
            if (nextEvent!=null && CommonUtils.isLessOrEqual(nextEvent.getStart(),currentTime)){
                if (!nextEvent.isWorkingTime()) {
                   // NO WorkingEvent →  subtract Period(ES,CT) from delta
                    if (CommonUtils.isLess(currentTime, nextEvent.getEnd())){
                        chunk = new Period(nextEvent.getStart(), currentTime);
                        currentTime = nextEvent.getEnd();
                    }
                   else
                       chunk = nextEvent.getPeriod();
                    nextEvent = getNextEvent();
                    // A non-working event in the counted range takes its overlap away from the
                    // sum.
                    this.period = this.period.minus(chunk); // non working event time is excluded from delta
                }
                else {
                    // nextEvent Is WorkingTime →
                    // if (CurrentTime<endTime), need to plus EventPeriod and take next event
                    // else: add Period(event start, endTime) to this.period
                    if (nextEvent.isWorkingTime()){
                        // A working event counts up to endTime when the range ends first.
                        // Otherwise its full period counts and the next event is taken.
                        if( CommonUtils.isLessOrEqual(endTime,currentTime)){
                            chunk = new Period(nextEvent.getStart(),endTime);
                        }
                        else {
                            chunk = nextEvent.getPeriod();
                            nextEvent = getNextEvent();
                        }
                        this.period = this.period.plus(chunk);
                    }
                }
            }
        } // while
        return this.period;
      }  //delta


  // Exception: NON_WORKING_EVENT: currentTime -> event.end
  //            WORKING_EVENT    : add event chunk (up to endTime) to delta
  //                               currentTime -> event.end
  private void deltaCheckException(){
      // When the range starts inside an event, that event replaces the day rules. Working events
      // count only up to endTime, and currentTime jumps to the event end in both cases.
      if (nextEvent!= null && nextEvent.isInEvent(currentTime)){
               if(nextEvent.isWorkingTime()){
                   if (CommonUtils.isLessOrEqual(nextEvent.getEnd(),endTime))
                       chunk = new Period(currentTime,nextEvent.getEnd());
                   else
                       chunk = new Period(currentTime,endTime);
                   this.period = this.period.plus(chunk);
               }
               else {
                   log.trace(() -> "TIME: " + currentTime + " is NON-WORKING IN EVENT: " + nextEvent);
               }
               currentTime = nextEvent.getEnd();
               nextEvent = getNextEvent();
               chunk=null;
      }
  }

     /**
      * Period from 'from' to 'to' on the given day, without the break time inside it.
      */
     private Period workPeriod(CalendarDay day, LocalTime from, LocalTime to){
        Period result = new Period(from, to);
        for (CalendarDayBreak dayBreak : day.getDayBreaks()) {
            LocalTime bStart = dayBreak.getStartTime().isAfter(from) ? dayBreak.getStartTime() : from;
            LocalTime bEnd = dayBreak.getEndTime().isBefore(to) ? dayBreak.getEndTime() : to;
            if (bStart.isBefore(bEnd)) result = result.minus(new Period(bStart, bEnd));
        }
        return result;
    }

     /**
      * Moves to the end of the previous calendar day, as CalendarUtils defines it.
      */
     private DateTime endPrevDay(DateTime dateTime){
        return CalendarUtils.getDayEnd(dateTime.minusDays(1));
    }
    /**
     * Moves to the start of the next calendar day, as CalendarUtils defines it.
     */
    private DateTime startNextDay(DateTime dateTime){
        return CalendarUtils.getDayStart(dateTime.plusDays(1));
    }


    private void reset() {
        this.chunk = null;
        this.startTime = null;

        this.currentTime = null;
        this.endTime = null;
        this.period = null;
    }


    /**
     * A rough guess that counts whole calendar weeks only. Example: 100 h input and a 40 h work
     * week with weekShift 1 gives 100/40=2 plus 1 = 3 weeks, so 21 days are subtracted. Integer
     * division drops any part week, and a zero work week makes the division fail.
     */
    public DateTime minusEstimatedDate(DateTime inpDateTime, Period inpPeriod, Integer weekShift){
        Duration inpDuration = inpPeriod.toStandardDuration();
        Duration wrkDuration = calendarDescription.getWeekWorkPeriod().toStandardDuration();
        Long inpMills = inpDuration.getMillis();
        Long wrkMills = wrkDuration.getMillis();
        long estimatedWeeksCount = (inpMills / wrkMills + weekShift.intValue());
        // Builds the period from milliseconds, as 7 days times estimatedWeeksCount.
        Period estimatedPeriod = new Period( 7 * 24 * 60 * 60 * 1000L  * estimatedWeeksCount);

        log.info("minusEstimatedDate: inpPeriod: " + inpPeriod +
                            ", workPeriod: " +    calendarDescription.getWeekWorkPeriod() +
                            ", estimatedWeeksCount: " +    estimatedWeeksCount +
                            ", estimatedPeriod: " +    estimatedPeriod );
        log.info("minusEstimatedDate: " + inpDateTime.minus(estimatedPeriod));
        return inpDateTime.minus(estimatedPeriod);
    }


}

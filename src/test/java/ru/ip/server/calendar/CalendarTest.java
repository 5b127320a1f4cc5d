/*
 * Drives the server through its JSON endpoints as the manager of a workspace that the class-level
 * setup creates. The setup also makes the manager's session, a "meeting" entity type with its
 * fields, an "office" calendar in UTC, an active mapping from meetings to calendar events, and one
 * kick-off meeting. The tests read week days, breaks and holidays back through the calendar view
 * and count work days and add working time with CalendarUtils and CalendarEngine inside that
 * workspace. They also follow one meeting's event through updates and build calendar, planner,
 * Gantt and scheduler displays over the meetings. All tests share the static ids below and one
 * server, so each puts its holidays and exceptions outside the ranges the others check.
 */
package ru.ip.server.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.created;
import static ru.ip.server.security.TestServer.ok;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.TestServer;
import ru.ip.server.utils.CalendarUtils;

/**
 * A working calendar of a workspace (its week days, a break, holidays), the events that a mapping keeps in step with the
 * records of an entity type made through the endpoints ("meeting"), and the calendar displays over them, as the
 * workspace's administrator (the manager) uses them.
 */
public class CalendarTest {

    /**
     * The first instant of the month each constant names, in UTC epoch milliseconds; RANGE wraps
     * the two as the startdatetime and enddatetime search fields that the calendar, planner, Gantt
     * and scheduler views read.
     */
    private static final long MARCH = Instant.parse("2025-03-01T00:00:00Z").toEpochMilli();
    private static final long APRIL = Instant.parse("2025-04-01T00:00:00Z").toEpochMilli();
    private static final String RANGE = "{\"searchFields\":{\"startdatetime\":" + MARCH + ",\"enddatetime\":" + APRIL + "}}";

    /**
     * The manager's session, sent with every request made through this class's post; set once by
     * the setup and shared by all tests, as are the ids below.
     */
    private static String manager;
    private static int workspaceId;
    /**
     * Id of the "meeting" entity type; event() filters calendar events by it, and fields and
     * displays are attached to it.
     */
    private static int meetingTypeId;
    /**
     * Id of the "office" calendar, put into every calendar event, mapping and display this class
     * creates.
     */
    private static int calendarId;
    /**
     * Id of the meeting made at the end of the setup; the display test stores its event id in it
     * so the scheduler's query can name that event.
     */
    private static int kickOff;

    @BeforeClass
    public static void defineMeetingsAndTheirCalendar() throws Exception {
        TestServer.start("ipserver_calendar");
        // The workspace, its manager and the access-group link go through TestServer.post rather
        // than this class's post, because manager is still null until grantedSession answers
        // below.
        workspaceId = id(created(TestServer.post("/json/v2/xapi/entity/workspace/create",
                "{\"shortName\":\"demo\",\"displayName\":\"Demo\",\"isActive\":1,\"deploymentStatus\":\"AVAILABLE\"}")), "workspaceid");
        int managerId = id(created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"manager\",\"fullName\":\"Manager\","
                + "\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}")), "userid");
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + managerId + "}"));
        manager = TestServer.grantedSession(managerId);

        // A table-backed entity type on base type 26; id() reads the new key from the field
        // entitytypeid of the answer.
        meetingTypeId = id(created(post("/json/v2/xapi/entity/entitytype/create", "{\"tableName\":\"meeting\",\"displayName\":\"Meeting\","
                + "\"dsType\":\"table\",\"baseEntityTypeId\":26}")), "entitytypeid");
        // Each field the mapping and the scheduler's query name must exist here: title, starts and
        // ends for the event, group1 as the series and schedule group, eventid for the query.
        field(meetingTypeId, "title", 5);
        field(meetingTypeId, "starts", 7);
        field(meetingTypeId, "ends", 7);
        field(meetingTypeId, "group1", 5);
        field(meetingTypeId, "eventid", 1);
        // Activation is asserted by status alone, as nothing of its answer is needed.
        assertEquals(200, post("/json/v2/xapi/entity/entitytype/" + meetingTypeId + "/update", "{\"isActive\":1}").getStatus());
        // The class library of the new workspace, which the mapping's code is checked against.
        assertEquals(200, TestServer.request("GET", "/json/cluster/classlibrary/compile", null, null).getStatus());

        // The calendar's time zone is UTC, the same zone as every Z timestamp in these tests, so
        // event hours and day boundaries line up with them.
        calendarId = id(created(post("/json/v2/xapi/entity/calendar/create", "{\"shortName\":\"office\",\"displayName\":\"Office\",\"timeZone\":\"UTC\"}")),
                "calendarid");
        // The event type whose short name the mapping's eventType names and which event() shows in
        // its fourth part.
        created(post("/json/v2/xapi/entity/calendareventtype/create", "{\"shortName\":\"meeting\",\"displayName\":\"Meeting\"}"));
        // The condition is a Java expression over the saved record, here that its title is set;
        // the type and colour given here reappear in every string event() returns.
        created(post("/json/v2/xapi/entity/calendareventmapping/create", "{\"entityTypeId\":" + meetingTypeId + ",\"calendarId\":" + calendarId
                + ",\"ifCondition\":\"record.get(\\\"title\\\") != null\",\"startFieldName\":\"starts\",\"endFieldName\":\"ends\",\"titleFieldName\":\"title\","
                + "\"eventType\":\"meeting\",\"dayType\":\"WORKING\",\"colorCode\":\"#3366cc\",\"isActive\":1}"));
        // Made after the mapping is active, so this meeting has its own calendar event, which the
        // display test looks up by meetingTypeId and kickOff.
        kickOff = id(created(post("/json/v2/xapi/entity/meeting/create", "{\"title\":\"Kick-off\",\"group1\":\"Room A\",\"starts\":\"2025-03-03T10:00:00Z\","
                + "\"ends\":\"2025-03-03T11:00:00Z\"}")), "meetingid");
    }

    @Test
    public void holidaysOfARangeByCalendarIdOrName() throws Exception {
        // Only the first holiday falls inside RANGE; the second lies beyond it and must not appear
        // among the view's events.
        holiday("Spring holiday", "2025-03-08");
        holiday("May day", "2025-05-01");
        // The week days a calendar gets, Monday to Friday working, and a break of Monday.
        assertEquals(List.of("WORKING", "WORKING", "WORKING", "WORKING", "WORKING", "NON-WORKING", "NON-WORKING"), List.of(
                TestServer.value("SELECT string_agg(day_type, ',' ORDER BY day_of_week) FROM system.ipcalendarday WHERE calendar_id = ?", calendarId)
                        .toString().split(",")));
        // Monday is day_of_week 1 in the calendar's day rows; the break is attached to that row's
        // id.
        int monday = (Integer) TestServer.value("SELECT calendarday_id FROM system.ipcalendarday WHERE calendar_id = ? AND day_of_week = 1", calendarId);
        created(post("/json/v2/xapi/entity/calendardaybreak/create", "{\"calendarDayId\":" + monday + ",\"startTime\":\"13:00:00\",\"endTime\":\"14:00:00\"}"));
        // Starting half an hour inside the existing break, this one overlaps it and is refused
        // with status 500 and the conflict text.
        MockHttpResponse overlapping = post("/json/v2/xapi/entity/calendardaybreak/create", "{\"calendarDayId\":" + monday
                + ",\"startTime\":\"13:30:00\",\"endTime\":\"15:00:00\"}");
        assertEquals(500, overlapping.getStatus());
        assertTrue(overlapping.getContentAsString().contains("Conflict break found"));

        // Read by calendar id here and by short name "office" further down; both must give the
        // same events.
        Map<String, Object> march = ok(post("/json/v2/view/calendar/" + calendarId, RANGE));
        // The holidays and exceptions of the range; the meetings' events are not among them.
        assertEquals(List.of("Spring holiday"), names((List<?>) march.get("events")));
        // metadata carries the calendar's short name and its week days keyed by day number as
        // text, so Monday's breaks sit under key "1".
        Map<?, ?> metadata = (Map<?, ?>) march.get("metadata");
        assertEquals(List.of("office", 7), List.of(metadata.get("calendarShortName"), ((Map<?, ?>) metadata.get("weekDays")).size()));
        Map<?, ?> lunch = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((Map<?, ?>) metadata.get("weekDays")).get("1")).get("dayBreaks")).get(0);
        assertEquals(List.of("13:00:00", "14:00:00"), List.of(lunch.get("startTime"), lunch.get("endTime")));
        assertEquals(List.of("Spring holiday"), names((List<?>) ok(post("/json/v2/view/calendar/office", RANGE)).get("events")));

        // Without startdatetime in searchFields the view answers 400 and names the missing start
        // in its message.
        MockHttpResponse noStart = post("/json/v2/view/calendar/office", "{\"searchFields\":{\"enddatetime\":" + APRIL + "}}");
        assertEquals(400, noStart.getStatus());
        assertTrue(noStart.getContentAsString().contains("Please provide fromDateTime field in milliseconds"));
    }

    @Test
    public void workDaysOfARangeSkipItsHolidayAndCountItsWorkingSaturday() throws Exception {
        // A Friday holiday and a working Saturday, each covering a whole day from midnight to
        // midnight.
        calendarEvent("Victory day", "HOLIDAY", "NON-WORKING", "2025-05-09T00:00:00Z", "2025-05-10T00:00:00Z");
        calendarEvent("Working Saturday", "EXCEPTION", "WORKING", "2025-05-17T00:00:00Z", "2025-05-18T00:00:00Z");
        DateTime fifth = DateTime.parse("2025-05-05T00:00:00Z"), ninth = DateTime.parse("2025-05-09T00:00:00Z");
        DateTime twelfth = DateTime.parse("2025-05-12T00:00:00Z"), nineteenth = DateTime.parse("2025-05-19T00:00:00Z");
        // Ranges leave their end day out. Monday to the next Monday gives five week days less the
        // Friday holiday, 4; Friday to Monday holds the holiday and a weekend, 0; the following
        // Monday to Monday gives five week days plus the working Saturday, 6; that week with its
        // bounds swapped gives -6. The calls run inside this class's workspace, where "office" is
        // found by short name.
        TestServer.inWorkspace(workspaceId, () -> assertEquals(List.of(4, 0, 6, -6), List.of(CalendarUtils.getWorkDays("office", fifth, twelfth),
                CalendarUtils.getWorkDays("office", ninth, twelfth), CalendarUtils.getWorkDays("office", twelfth, nineteenth),
                CalendarUtils.getWorkDays("office", nineteenth, twelfth))));
    }

    @Test
    public void workingTimeAddedOverANonWorkingHourEndsAnHourLater() throws Exception {
        calendarEvent("Fire drill", "EXCEPTION", "NON-WORKING", "2025-06-03T12:00:00Z", "2025-06-03T13:00:00Z");
        // The drill falls on a Tuesday, so Monday's break plays no part. From ten, two working
        // hours reach noon, the drill's hour is skipped, and the remaining two run from one to
        // three, giving three in the afternoon instead of two.
        TestServer.inWorkspace(workspaceId, () -> assertEquals(DateTime.parse("2025-06-03T15:00:00Z").getMillis(),
                new CalendarEngine("office").plus(DateTime.parse("2025-06-03T10:00:00Z"), Period.hours(4)).getMillis()));
    }

    @Test
    public void workDaysOfARangeEndingTheDayAfterAHolidayLeaveThatDayOut() throws Exception {
        calendarEvent("Russia day", "HOLIDAY", "NON-WORKING", "2025-06-12T00:00:00Z", "2025-06-13T00:00:00Z");
        DateTime ninth = DateTime.parse("2025-06-09T00:00:00Z"), thirteenth = DateTime.parse("2025-06-13T00:00:00Z");
        // The range runs from Monday up to the Friday midnight at which the holiday ends, end left
        // out: Monday to Wednesday count and the Thursday holiday does not, so 3.
        TestServer.inWorkspace(workspaceId, () -> assertEquals(Integer.valueOf(3), CalendarUtils.getWorkDays("office", ninth, thirteenth)));
    }

    @Test
    public void mappingKeepsARecordsEventInStep() throws Exception {
        // The new meeting's event mirrors its title, start and end, together with the mapping's
        // type, colour and calendar.
        int meeting = id(created(post("/json/v2/xapi/entity/meeting/create", "{\"title\":\"Review\",\"starts\":\"2025-03-10T09:00:00Z\","
                + "\"ends\":\"2025-03-10T10:00:00Z\"}")), "meetingid");
        assertEquals("Review|2025-03-10 09:00:00|2025-03-10 10:00:00|meeting|#3366cc|" + calendarId, event(meeting));
        // The update shows in the event that event() finds by the meeting's id: the new title and
        // the new times.
        ok(post("/json/v2/xapi/entity/meeting/" + meeting + "/update", "{\"title\":\"Quarter review\",\"starts\":\"2025-03-11T14:00:00Z\","
                + "\"ends\":\"2025-03-11T16:00:00Z\"}"));
        assertEquals("Quarter review|2025-03-11 14:00:00|2025-03-11 16:00:00|meeting|#3366cc|" + calendarId, event(meeting));
        // A record the mapping's condition no longer holds for loses its event.
        ok(post("/json/v2/xapi/entity/meeting/" + meeting + "/update", "{\"title\":null}"));
        assertEquals(null, event(meeting));
        // One without an end gets none, and the user is told.
        Map<String, Object> open = ok(post("/json/v2/view/meeting_details/create", "{\"fields\":{\"title\":\"Open\",\"starts\":\"2025-04-12T09:00:00Z\"}}"));
        assertTrue(open.toString().contains("Дата начала/окончания события не определены. Событие календаря не создано."));
        // The answer's contents hold the saved record, whose meetingid is used to show that no
        // event was made for it.
        assertEquals(null, event((Integer) ((Map<?, ?>) open.get("contents")).get("meetingid")));
    }

    @Test
    public void calendarSchedulerPlannerAndGanttDisplays() throws Exception {
        // The meeting_details display's id, looked up by view name; the displays created below
        // open it as their details display.
        int details = (Integer) TestServer.value("SELECT displaysettings_id FROM system.display_b0 WHERE view_name = 'meeting_details'");
        // Stores the kick-off's own event id in its eventid field, which the scheduler's query
        // below selects.
        ok(post("/json/v2/xapi/entity/meeting/" + kickOff + "/update", "{\"eventid\":" + TestServer.value(
                "SELECT calendarevent_id FROM system.ipcalendarevent WHERE entitytype_id = ? AND entity_id = ?", meetingTypeId, kickOff) + "}"));
        // Starts with a comma because display() appends it right after displayName inside the JSON
        // object.
        String settings = ",\"detailsDisplayId\":" + details + ",\"calendarId\":" + calendarId + ",\"startDateField\":\"starts\",\"endDateField\":\"ends\","
                + "\"titleField\":\"title\",\"seriesField\":\"group1\"";

        // The calendar shows the events of the range, with the types of records that can be added to it, and not the range's
        // holidays and exceptions (these before March, the range another test reads), which its frame gives apart.
        holiday("Winter holiday", "2025-02-28");
        // A working Saturday within the range, ending a minute before its midnight as the holidays
        // do.
        calendarEvent("Working Saturday", "EXCEPTION", "WORKING", "2025-02-22T00:00:00Z", "2025-02-22T23:59:00Z");
        DateTime from = new DateTime(Instant.parse("2025-02-22T00:00:00Z").toEpochMilli());
        DateTime to = new DateTime(Instant.parse("2025-03-04T00:00:00Z").toEpochMilli());
        display(meetingTypeId, "meeting_calendar", "CALENDAR", settings);
        // The calendar display's contents hold only the meetings in the range, here just the
        // kick-off.
        assertEquals(List.of("Kick-off"), names((List<?>) ok(post("/json/v2/view/meeting_calendar", "{\"searchFields\":{\"startdatetime\":"
                + from.getMillis() + ",\"enddatetime\":" + to.getMillis() + "}}")).get("contents")));
        // CalendarFrame is built over the same calendar and range; its exception entities are
        // turned into field maps so that names() can read their displayname.
        TestServer.inWorkspace(workspaceId, () -> assertEquals(List.of("Winter holiday", "Working Saturday"), names(new CalendarFrame(
                new CalendarDescription(calendarId), from, to).getExceptionList().stream().map(EntityDTO::getFieldList).collect(Collectors.toList()))));
        // The display's metadata lists the entity types that can be added; the first is the
        // meeting type, paired with the event type of the same short name.
        List<?> related = (List<?>) ok(TestServer.request("GET", "/json/v2/meta/display/meeting_calendar", manager, null)).get("relatedEntityTypes");
        assertEquals(List.of("meeting", "meeting"), List.of(((Map<?, ?>) related.get(0)).get("tablename"), ((Map<?, ?>) related.get(0)).get("eventtype")));

        // The planner and the Gantt chart show the records by their dates.
        display(meetingTypeId, "meeting_planner", "SCHEDULE_PLANNER", settings);
        // Planner rows without a title are dropped before the comparison, leaving the kick-off
        // alone.
        List<?> planned = (List<?>) ok(post("/json/v2/view/meeting_planner", RANGE)).get("contents");
        assertEquals(List.of("Kick-off"), planned.stream().map(r -> ((Map<?, ?>) r).get("title")).filter(t -> t != null).collect(Collectors.toList()));
        display(meetingTypeId, "meeting_gantt", "GANTT", settings);
        // The Gantt check only asks that the kick-off is among the rows.
        assertTrue(((List<?>) ok(post("/json/v2/view/meeting_gantt", RANGE)).get("contents")).stream()
                .anyMatch(r -> "Kick-off".equals(((Map<?, ?>) r).get("title"))));

        // The scheduler shows, by group, the events that the rows of a query name.
        int scheduleTypeId = id(created(post("/json/v2/xapi/entity/entitytype/create", "{\"tableName\":\"schedule\",\"displayName\":\"Schedule\","
                + "\"dsType\":\"query\",\"pkFieldName\":\"meetingid\",\"sqlQuery\":\"select meetingid, title, group1, eventid from v_meeting\"}")), "entitytypeid");
        field(scheduleTypeId, "title", 5);
        field(scheduleTypeId, "group1", 5);
        field(scheduleTypeId, "eventid", 1);
        assertEquals(200, post("/json/v2/xapi/entity/entitytype/" + scheduleTypeId + "/update", "{\"isActive\":1}").getStatus());
        // The SCHEDULER display needs only the calendar; its settings still begin with a comma.
        display(scheduleTypeId, "schedule_rooms", "SCHEDULER", ",\"calendarId\":" + calendarId);
        List<?> scheduled = (List<?>) ok(post("/json/v2/view/schedule_rooms", RANGE)).get("contents");
        // A scheduler entry carries the event's displayname and the row's group1 value as
        // schedule_group_list.
        assertTrue(scheduled.stream().anyMatch(e -> "Kick-off".equals(((Map<?, ?>) e).get("displayname"))
                && "Room A".equals(((Map<?, ?>) e).get("schedule_group_list"))));
    }

    /**
     * A holiday covering one day, from midnight to one minute before the next.
     */
    private static void holiday(String name, String day) throws Exception {
        calendarEvent(name, "HOLIDAY", "NON-WORKING", day + "T00:00:00Z", day + "T23:59:00Z");
    }

    /**
     * The JSON is built by concatenation, so names, types and times must hold no quotes or
     * backslashes.
     */
    private static void calendarEvent(String name, String type, String dayType, String start, String end) throws Exception {
        created(post("/json/v2/xapi/entity/calendarevent/create", "{\"calendarId\":" + calendarId + ",\"displayName\":\"" + name
                + "\",\"eventType\":\"" + type + "\",\"dayType\":\"" + dayType + "\",\"startTime\":\"" + start + "\",\"endTime\":\"" + end + "\"}"));
    }

    /** The event of a meeting, as title|start|end|type|colour|calendar; null when it has none. */
    private static Object event(int meeting) throws Exception {
        // The parts are joined with || in the database, so each timestamp appears in its text
        // form, date and time separated by a space.
        return TestServer.value("SELECT display_name || '|' || start_time || '|' || end_time || '|' || event_type || '|' || color_code || '|' || calendar_id "
                + "FROM system.ipcalendarevent WHERE entitytype_id = ? AND entity_id = ?", meetingTypeId, meeting);
    }

    /**
     * Each element must be a map; its displayname, or null where it has none, is kept in order.
     */
    private static List<Object> names(List<?> events) {
        return events.stream().map(e -> ((Map<?, ?>) e).get("displayname")).collect(Collectors.toList());
    }

    /**
     * settings is pasted raw after displayName, so it must be empty or start with a comma.
     */
    private static void display(int entityTypeId, String viewName, String type, String settings) throws Exception {
        created(post("/json/v2/xapi/entity/display/create", "{\"entityTypeId\":" + entityTypeId + ",\"displayType\":\"" + type
                + "\",\"viewName\":\"" + viewName + "\",\"displayName\":\"" + viewName + "\"" + settings + "}"));
    }

    private static void field(int entityTypeId, String name, int fieldFormatId) throws Exception {
        created(post("/json/v2/xapi/entity/entityfield/create", "{\"entityTypeId\":" + entityTypeId
                + ",\"fieldName\":\"" + name + "\",\"fieldFormatId\":" + fieldFormatId + "}"));
    }

    /**
     * The key's name depends on the type, such as entitytypeid or meetingid; a missing key gives
     * null, and unboxing it to int then throws NullPointerException.
     */
    private static int id(MockHttpResponse response, String keyField) throws Exception {
        return (Integer) TestServer.object(response).get(keyField);
    }

    /**
     * Every request of the tests, after the setup's first three, runs as the manager.
     */
    private static MockHttpResponse post(String path, String body) throws Exception {
        return TestServer.request("POST", path, manager, body);
    }
}

/*
 * Runs daemon jobs against a server started once for the class: rules, alerts, jobs, mails and
 * queue items are made with TestServer.insert or raw SQL. Each test then polls the system tables
 * through waitFor until the state it expects appears. Sent mail is observed only as rows of
 * system.ipemailout, so each rule or alert script mails a subject of its own, and the mail rows
 * count its runs. MaintenanceThread and DaemonsWatchThread are started by their tests directly,
 * not through an endpoint.
 */
package ru.ip.server.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.insert;
import static ru.ip.server.security.TestServer.value;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * The daemon jobs (deamonjob rows of type RULE and ALERT) run by a daemon of their own that wakes every second,
 * started through the cluster endpoint; then the maintenance thread's clean-ups.
 */
public class DaemonJobsTest {

    /**
     * Short name by which jobs name this daemon and the start endpoint addresses it.
     */
    private static final String DAEMON = "fast_daemon";

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start("ipserver_jobs");
        insert("deamonInfo", "deamonName", "fast", "shortName", DAEMON, "wakeupInterval", 1, "isActive", true,
                "workspaceId", 1);
        // The start endpoint answers a JSON result of true.
        assertEquals("{\"result\":true}",
                TestServer.get("/json/cluster/local/daemons/start/" + DAEMON).getContentAsString());
    }

    @Test
    public void ruleJobsAreRescheduledDeletedOrFailedAfterTheirRetries() throws Exception {
        // Every run of tick leaves one mail with subject tick.
        insert("RULE", "shortName", "tick", "isUI", false, "ifCondition", "true",
                "script", "NotificationUtils.sendEmail(\"tick@example.com\", null, \"tick\", \"tick\");");
        // broken mails before it throws, so every failed attempt still leaves a mail with subject
        // broken.
        insert("RULE", "shortName", "broken", "isUI", false, "ifCondition", "true",
                "script", "NotificationUtils.sendEmail(\"broken@example.com\", null, \"broken\", \"broken\");"
                        + " if (true) throw new RuntimeException(\"broken rule\");");
        // Two repeating jobs with interval 1 and one job of type ONCE with no interval, all on the
        // fast daemon.
        Integer regular = job("RULE", "tick", "REGULARLY", 1);
        Integer once = job("RULE", "tick", "ONCE", null);
        Integer failing = job("RULE", "broken", "REGULARLY", 1);

        // At least four tick mails: the ONCE job gives at most one, so the repeating job has run
        // at least three times.
        waitFor(() -> count("select count(*) from system.ipemailout where subject = 'tick'") >= 4);
        // value() gives null once the row is gone.
        assertNull("a job run once is deleted", value("select job_status from system.ipdeamonjob where deamonjob_id = ?", once));
        assertEquals("REPEAT", value("select job_status from system.ipdeamonjob where deamonjob_id = ?", regular));

        waitFor(() -> "FAILED".equals(value("select job_status from system.ipdeamonjob where deamonjob_id = ?", failing)));
        assertEquals("tried five times, then FAILED with its count reset", 5L,
                count("select count(*) from system.ipemailout where subject = 'broken'"));
        assertEquals(0, value("select retry_count from system.ipdeamonjob where deamonjob_id = ?", failing));
        // The error mail's subject is DaemonJobError followed by the job's daemon name, which the
        // join matches.
        assertEquals("the administrators are mailed about it, its daemon named", "admin@example.com",
                value("select e.to_addresses from system.ipemailout e join system.ipdeamonjob j"
                        + " on e.subject = 'DaemonJobError ' || j.deamon_name where j.deamonjob_id = ?", failing));
    }

    @Test
    public void jobsScheduledByAScriptAndByASavedRecordRunOnTheDefaultAndAlertDaemons() throws Exception {
        insert("RULE", "shortName", "scheduled", "isUI", false, "ifCondition", "true",
                "script", "NotificationUtils.sendEmail(\"scheduled@example.com\", null, \"scheduled\", \"scheduled\");");
        // Scheduled twice: the second is the first's duplicate and skipped.
        String schedule = "DeamonUtils.scheduleSingleRule(null, null, \\\"default\\\", new java.sql.Timestamp(1000L), \\\"scheduled\\\");";
        // The same scheduling call is sent twice in one body.
        assertEquals(200, TestServer.post("/json/cluster/exec/java", "{\"code\": \"" + schedule + schedule + "\"}").getStatus());
        // An alert on entity type 692 whose condition is always true; its first-time calculation
        // sets the alert time to now.
        Integer alert = insert("alert", "displayName", "New interaction", "entityTypeId", 692, "isActive", true,
                "alertCondition", "true",
                "firstTimeCalculation", "alertTime = new java.sql.Timestamp(System.currentTimeMillis());",
                "alertScript", "NotificationUtils.sendEmail(\"desk@example.com\", null, \"interaction\", \"new\");").getId();
        // Saving an interaction record puts a job for the alert on the daemon named alert, which
        // the join through that daemon's info row confirms.
        Integer interaction = insert("interaction", "displayName", "Printer").getId();
        assertEquals("alert", value("select i.deamon_name from system.ipdeamonjob j join system.ipdeamoninfo i"
                + " on i.short_name = j.deamon_name where j.logic_object_id = ? and j.entity_id = ?", alert, interaction));

        // Waits for both subjects; the next line then checks that the scheduled rule ran only
        // once.
        waitFor(() -> count("select count(*) from system.ipemailout where subject in ('scheduled', 'interaction')") >= 2);
        assertEquals(1L, count("select count(*) from system.ipemailout where subject = 'scheduled'"));
        // The alert log row for the record asks for attention.
        assertEquals(1, value("select is_require_attention from system.ipalertlog where alert_id = ? and entitytypeid = 692"
                + " and entityid = ?", alert, interaction));
        // Both jobs are gone after running.
        assertEquals(0L, count("select count(*) from system.ipdeamonjob where logic_object_short_name = 'scheduled'"
                + " or logic_object_id = " + alert));
    }

    @Test
    public void alertJobLogsTheAlertOnItsRecordAndRunsItsScript() throws Exception {
        // The condition holds only for a user record whose loginname is admin.
        Integer alert = insert("alert", "displayName", "Admin alert", "entityTypeId", 3, "isActive", true,
                "alertCondition", "record.get(\"loginname\").equals(\"admin\")",
                "firstTimeCalculation", "alertTime = new java.sql.Timestamp(System.currentTimeMillis());",
                "alertScript", "NotificationUtils.sendEmail(\"alert@example.com\", null, \"alert\", \"alert\");",
                "alertLevel", "WARNING").getId();
        // A job on the fast daemon for the alert and the admin user's record.
        Integer job = insert("deamonjob", "deamonName", DAEMON, "logicObject", "ALERT", "logicObjectId", alert,
                "entityTypeId", 3, "entityId", TestServer.ADMIN_ID).getId();

        // The job row disappears once it has run.
        waitFor(() -> value("select 1 from system.ipdeamonjob where deamonjob_id = ?", job) == null);
        assertEquals(1, value("select is_require_attention from system.ipalertlog where alert_id = ? and entitytypeid = 3"
                + " and entityid = ? and is_active = 1", alert, TestServer.ADMIN_ID));
        assertEquals(1L, count("select count(*) from system.ipemailout where subject = 'alert'"));
    }

    @Test
    public void aStoppedDaemonIsDown() throws Exception {
        // A daemon apart from fast_daemon, so stopping it leaves the other tests' daemon running.
        insert("deamonInfo", "deamonName", "stopped", "shortName", "stopped_daemon", "wakeupInterval", 1,
                "isActive", true, "workspaceId", 1);
        // Its answer is not checked; the status row turning UP is awaited instead.
        TestServer.get("/json/cluster/local/daemons/start/stopped_daemon");
        waitFor(() -> "UP".equals(value("select status from system.ipdeamoninfo where short_name = 'stopped_daemon'")));
        assertEquals("{\"result\":true}",
                TestServer.get("/json/cluster/local/daemons/stop/stopped_daemon").getContentAsString());
        waitFor(() -> "DOWN".equals(value("select status from system.ipdeamoninfo where short_name = 'stopped_daemon'")));
        // Stopping it also mails the administrators, with the daemon name in the subject.
        waitFor(() -> "admin@example.com".equals(value("select to_addresses from system.ipemailout"
                + " where subject = 'DaemonThreadError stopped'")));
    }

    @Test
    public void maintenanceRemovesOldMailsFailedJobsAndQueueItems() throws Exception {
        // Each old row has a twin left fresh, so the test sees that age decides what is removed.
        Integer oldMail = insert("EmailOut", "toAddresses", "old@example.com", "subject", "old").getId();
        Integer newMail = insert("EmailOut", "toAddresses", "new@example.com", "subject", "new").getId();
        Integer oldJob = laterJob();
        Integer newJob = laterJob();
        Integer oldItem = insert("TextIndexQueue", "entityTypeId", 3, "entityId", 1, "updateStatus", "FAILED").getId();
        // The old rows get times pushed into the past; the fresh job stays FAILED but keeps its
        // future expiry.
        sql("update system.ipemailout set expiration_time = now() - interval '8 day' where emailout_id = " + oldMail);
        sql("update system.ipdeamonjob set job_status = 'FAILED', job_expiration = now() - interval '91 day'"
                + " where deamonjob_id = " + oldJob);
        sql("update system.ipdeamonjob set job_status = 'FAILED' where deamonjob_id = " + newJob);
        sql("update system.iptextindexqueue set created_time = now() - interval '8 day' where textindexqueue_id = " + oldItem);

        MaintenanceThread maintenance = new MaintenanceThread();
        maintenance.start();
        // The queue item's removal marks a finished pass; the assertions below rely on the mail
        // and job clean-ups being done by then.
        waitFor(() -> value("select 1 from system.iptextindexqueue where textindexqueue_id = ?", oldItem) == null);
        // The thread is interrupted once the pass is seen.
        maintenance.interrupt();
        assertNull(value("select 1 from system.ipemailout where emailout_id = ?", oldMail));
        assertEquals(1, value("select 1 from system.ipemailout where emailout_id = ?", newMail));
        assertNull(value("select 1 from system.ipdeamonjob where deamonjob_id = ?", oldJob));
        assertEquals(1, value("select 1 from system.ipdeamonjob where deamonjob_id = ?", newJob));
    }

    @Test
    public void watchMailsTheAdministratorsAboutAnOverdueDaemonAndAHungJob() throws Exception {
        // Marked UP with a wakeup interval of 60 but never started through the endpoint.
        insert("deamonInfo", "deamonName", "stalled", "shortName", "stalled_daemon", "wakeupInterval", 60,
                "isActive", true, "workspaceId", 1, "status", "UP");
        Integer overdue = insert("deamonjob", "deamonName", "stalled_daemon", "logicObject", "RULE",
                "logicObjectShortName", "tick").getId();
        Integer hung = laterJob();
        // Two hours past expiry on that daemon makes the first job overdue; seven hours in
        // PROCESSING past expiry makes the second one hung.
        sql("update system.ipdeamonjob set job_expiration = now() - interval '2 hour' where deamonjob_id = " + overdue);
        sql("update system.ipdeamonjob set job_status = 'PROCESSING', job_expiration = now() - interval '7 hour'"
                + " where deamonjob_id = " + hung);

        // The watch thread is left running after the test.
        new DaemonsWatchThread().start();
        // The hung job's id must appear as a table cell in the body of the hung-jobs mail.
        waitFor(() -> value("select 1 from system.ipemailout where subject = 'Hung Daemon Jobs' and body like ?",
                "%<td>" + hung + "</td>%") != null);
        // Exactly one mail names the stalled daemon with its workspace id in the subject.
        assertEquals(1L, count("select count(*) from system.ipemailout where subject like '%stalled (workspaceId=1)%'"));
    }

    private static Integer job(String logicObject, String shortName, String repeatType, Integer interval) {
        // repeatType and interval go straight into the row; a null interval is passed for ONCE.
        return insert("deamonjob", "deamonName", DAEMON, "logicObject", logicObject, "logicObjectShortName", shortName,
                "jobRepeatType", repeatType, "jobRepeatInterval", interval).getId();
    }

    // A job of the default daemon not yet due, so that no daemon takes it.
    private static Integer laterJob() {
        // 86,400,000 milliseconds puts the expiry one day past now.
        return insert("deamonjob", "deamonName", "default", "logicObject", "RULE", "logicObjectShortName", "tick",
                "jobExpiration", new java.sql.Timestamp(System.currentTimeMillis() + 86_400_000L)).getId();
    }

    private static long count(String sql) throws Exception {
        // count(*) is read through Number, whatever numeric type value() returns.
        return ((Number) value(sql)).longValue();
    }

    private static void sql(String update) throws Exception {
        // The update runs inside a query with RETURNING so it can go through value(), which
        // returns one value; the count is discarded.
        value("with changed as (" + update + " returning 1) select count(*) from changed");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 200 ms for up to a minute; an exception from the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            assertTrue("waited a minute in vain", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}

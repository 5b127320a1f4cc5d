/*
 * Starts the server on a database created just for this class and checks what that start leaves
 * running. Setup runs TestDatabase.bootstrap once, which also tells the server where its settings
 * are, so it must finish before contextInitialized is called. The test then checks the server
 * status, the class library jars in the data folder and the live background threads counted by
 * class. Last, it polls system.ipdeamoninfo until workspace 1's daemons report UP. The static
 * settings carry the test database's connection properties from setup to that polling helper.
 */
package ru.ip.server.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.deamon.DaemonThread;
import ru.ip.server.deamon.DaemonsWatchThread;
import ru.ip.server.deamon.MaintenanceThread;
import ru.ip.server.deamon.SystemThread;
import ru.ip.server.search.text.TextIndexThread;

/**
 * Starts the server as its container does, on a database of its own made by sql/bootstrap.sql, with the settings
 * of config/system.properties pointed at that database (and at target/ for the data folder).
 */
public class ServerStartupTest {

    /**
     * Only the base name: TestDatabase appends the project folder's name, lower-cased with other
     * characters turned to underscores, so a checkout in ip-server uses ipserver_test_ip_server.
     */
    private static final String DATABASE = "ipserver_test";

    /**
     * Relative to the working directory, and deleted by bootstrap before the server starts, so the
     * jar checks below cannot pass on files from an earlier run.
     */
    private static final String DATA_PATH = "target/test-ipdata/";

    /**
     * The settings as the server reads them, with dbConnectionUrl pointed at the test database;
     * daemonStatusesOfWorkspace connects with them.
     */
    private static Properties settings;

    @BeforeClass
    public static void bootstrapDatabaseAndSettings() throws Exception {
        settings = TestDatabase.bootstrap(DATABASE, DATA_PATH);
    }

    @Test
    public void startsOnlineWithClassLibraryAndDaemons() throws Exception {
        // Every call on this context returns null (a call returning a primitive would throw
        // instead), so startup runs with no container behind it.
        ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServletContext.class}, (proxy, method, args) -> null);

        new ServerStartup().contextInitialized(new ServletContextEvent(servletContext));

        assertEquals(ServerStatus.ONLINE, ServerContext.getInstance().getServerStatus());
        // The data folder was emptied first, so these jars exist only if startup wrote workspace
        // 1's class library.
        assertTrue(new File(DATA_PATH + "ws1_system/classlibrary/ws1-entity.jar").isFile());
        assertTrue(new File(DATA_PATH + "ws1_system/classlibrary/ws1-classlibrary.jar").isFile());

        // Counts live threads by their exact runtime class: a subclass instance is counted under
        // its own class, not under the classes checked below.
        Map<Class<?>, Integer> running = new HashMap<>();
        Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive)
                .forEach(thread -> running.merge(thread.getClass(), 1, Integer::sum));
        for (Class<?> threadClass : new Class<?>[]{SystemThread.class, MaintenanceThread.class, TextIndexThread.class,
                DaemonsWatchThread.class}) {
            // Exactly one of each; an absent class gives null, which also fails against 1.
            assertEquals(threadClass.getSimpleName(), Integer.valueOf(1), running.get(threadClass));
        }
        // The default and alert daemons of workspace 1, of the template workspace 89 and of the team's workspace 113.
        assertEquals(Integer.valueOf(6), running.get(DaemonThread.class));
        // Waits for both daemons to finish a first cycle instead of reading the table once.
        assertEquals("alert=UP default=UP", daemonStatusesOfWorkspace(1));
    }

    /**
     * The daemons of a workspace as "name=status" in name order, once each of them has run its first cycle.
     */
    private static String daemonStatusesOfWorkspace(int workspaceId) throws Exception {
        // Empty never matches the pattern below, so the loop queries at least once.
        String statuses = "";
        try (Connection connection = DriverManager.getConnection(settings.getProperty("dbConnectionUrl"),
                settings.getProperty("dbUserName"), settings.getProperty("dbPassword"));
             PreparedStatement select = connection.prepareStatement("SELECT string_agg(deamon_name || '=' || "
                     + "coalesce(status, ''), ' ' ORDER BY deamon_name) FROM system.ipdeamoninfo WHERE workspace_id = ?")) {
            select.setInt(1, workspaceId);
            // Stops when every name=status pair is UP, or after 60 tries (about 29.5 seconds). For
            // example, "alert=UP default=" keeps polling, because coalesce makes a missing status
            // empty.
            for (int attempt = 0; attempt < 60 && !statuses.matches("(\\S+=UP ?)+"); attempt++) {
                // No pause before the first query; after that, 500 ms between tries.
                Thread.sleep(attempt == 0 ? 0 : 500);
                try (ResultSet resultSet = select.executeQuery()) {
                    resultSet.next();
                    // With no rows string_agg gives null, and String.valueOf turns it into "null",
                    // which fails the pattern, so polling goes on.
                    statuses = String.valueOf(resultSet.getString(1));
                }
            }
        }
        // Returns the last value read even if it is not all UP, so a failing assertion shows the
        // actual statuses.
        return statuses;
    }
}

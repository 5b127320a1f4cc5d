/*
 * STAND-IN for the AnyLogic simulation model (model.jar of the external applications slatinggraph,
 * slatinggraphbyrequest and slatinggraphw24), which cannot be had. AnyLogicUtils.runModel starts it with the code's own
 * command line in <externalAppsLocation>/<application>. It reads the record it models from its arguments
 * (-request=<id>: a request; -windowId=<id>: a working period) and the database from the file of -configPath (the keys
 * of the server's system.properties: dbConnectionUrl, dbUserName, dbPassword, dbSystemSchema), then reports its
 * progress in that record's work_schedule_status row in ten steps, one line on its output per step, and ends the row
 * SUCCESS at 100. It stops, with exit value 1, when the row's model_stop_flag is raised.
 */
package skewed_graph;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CustomExperiment {

    private static final long STEP_MILLIS = 300;

    public static void main(String[] args) throws Exception {
        Map<String, String> arguments = new HashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (arg.startsWith("-") && equals > 0) {
                arguments.put(arg.substring(1, equals), arg.substring(equals + 1));
            }
        }
        String tableName = arguments.containsKey("request") ? "request" : "working_period";
        int recordId = Integer.parseInt(arguments.getOrDefault("request", arguments.get("windowId")));

        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(arguments.get("configPath")))) {
            config.load(reader);
        }
        String statusTable = config.getProperty("dbSystemSchema", "system") + ".work_schedule_status";
        try (Connection connection = DriverManager.getConnection(config.getProperty("dbConnectionUrl"),
                config.getProperty("dbUserName"), config.getProperty("dbPassword"))) {
            for (int progress = 0; progress < 100; progress += 10) {
                if (isStopped(connection, statusTable, tableName, recordId)) {
                    System.out.println("Model " + tableName + ":" + recordId + " stopped at " + progress + "%");
                    System.exit(1);
                }
                report(connection, statusTable, tableName, recordId, "INPROGRESS", progress);
                System.out.println("Model " + tableName + ":" + recordId + " " + progress + "%");
                Thread.sleep(STEP_MILLIS);
            }
            report(connection, statusTable, tableName, recordId, "SUCCESS", 100);
            System.out.println("Model " + tableName + ":" + recordId + " finished");
        }
    }

    private static boolean isStopped(Connection connection, String statusTable, String tableName, int recordId)
            throws Exception {
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT model_stop_flag FROM " + statusTable + " WHERE entity_type = ? AND entity_id = ?")) {
            select.setString(1, tableName);
            select.setInt(2, recordId);
            try (ResultSet row = select.executeQuery()) {
                return row.next() && row.getInt(1) == 1;
            }
        }
    }

    private static void report(Connection connection, String statusTable, String tableName, int recordId,
                               String status, int progress) throws Exception {
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE " + statusTable + " SET status = ?, progress = ? WHERE entity_type = ? AND entity_id = ?")) {
            update.setString(1, status);
            update.setInt(2, progress);
            update.setString(3, tableName);
            update.setInt(4, recordId);
            update.executeUpdate();
        }
    }
}

package ru.ip.server.startup;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * A test's own database, made by sql/bootstrap.sql on the server of config/system.properties (as the superuser
 * PGUSER, default postgres), and those settings pointed at it and at a data folder under target/.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    /**
     * Drops and re-creates the database, loads sql/bootstrap.sql into it, and names the folder of the settings
     * pointed at it as jboss.server.config.dir, where the server reads them at its start.
     *
     * @return the settings the server will read
     */
    public static Properties bootstrap(String database, String dataPath) throws Exception {
        return bootstrap(database, dataPath, new Properties());
    }

    /**
     * The same, with more settings (e.g. enableSendingEmails=true) written over those of config/system.properties.
     */
    public static Properties bootstrap(String database, String dataPath, Map<?, ?> more) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("config/system.properties"), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        // Named also after the project's folder: checkouts side by side on one PostgreSQL keep their databases apart.
        database = database + "_" + Paths.get("").toAbsolutePath().getFileName().toString().toLowerCase()
                .replaceAll("[^a-z0-9]", "_");
        // e.g. ipserver_transport in the folder "IP-Server 2" becomes
        // ipserver_transport_ip_server_2.
        String url = settings.getProperty("dbConnectionUrl");
        String serverUrl = url.substring(0, url.lastIndexOf('/') + 1);
        String databaseUrl = serverUrl + database;
        String admin = System.getenv().getOrDefault("PGUSER", "postgres");
        String adminPassword = System.getenv().getOrDefault("PGPASSWORD", "");

        // Drop and create go through the postgres database, since a database cannot be dropped by
        // a session connected to it.
        try (Connection connection = DriverManager.getConnection(serverUrl + "postgres", admin, adminPassword);
             Statement statement = connection.createStatement()) {
            // FORCE ends other sessions on the database, such as a server left from an earlier
            // run, which would otherwise block the drop.
            statement.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            statement.execute("CREATE DATABASE " + database);
        }
        try (Connection connection = DriverManager.getConnection(databaseUrl, admin, adminPassword);
             Statement statement = connection.createStatement()) {
            // The whole script goes in one execute; the PostgreSQL driver runs its
            // semicolon-separated statements in turn.
            statement.execute(new String(Files.readAllBytes(Paths.get("sql/bootstrap.sql")), StandardCharsets.UTF_8));
        }

        // Applied before the settings below, so more cannot change the database URL, the data path
        // or the Java homes.
        settings.putAll(more);
        settings.setProperty("dbConnectionUrl", databaseUrl);
        settings.setProperty("ipDataPath", dataPath);
        settings.setProperty("javaHomeJDK", System.getProperty("java.home"));
        settings.setProperty("javaHomeJRE", System.getProperty("java.home"));
        // Each run starts with an empty data folder; a missing folder is no error.
        FileUtils.deleteDirectory(new File(dataPath));
        Path configDir = Files.createDirectories(Paths.get("target/test-config", database));
        try (Writer writer = Files.newBufferedWriter(configDir.resolve("system.properties"), StandardCharsets.UTF_8)) {
            settings.store(writer, "config/system.properties, pointed at the test database");
        }
        // Process-wide: the last bootstrap in a JVM decides which folder the server reads.
        System.setProperty("jboss.server.config.dir", configDir.toAbsolutePath().toString());
        return settings;
    }
}

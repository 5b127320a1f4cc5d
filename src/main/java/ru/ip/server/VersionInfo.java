/*
 * Reads product version data from version.properties on the classpath once, on the first
 * getShortVersion call, and keeps it in static fields. getFullVersion and getVersionInfo build on
 * getShortVersion, so any of them can trigger the load. A key missing from the file leaves its
 * field null, and string joining prints that as "null".
 */
package ru.ip.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ru.ip.server.logging.Log;

// Сведения о версии продукта
public class VersionInfo {
    private static final Log log = Log.getLogger(VersionInfo.class);
    private static final String VERSION_FILE_NAME = "version.properties";

    private static Boolean isLoaded = false;
    private static String version;
    private static String buildNumber;
    private static String buildDate;

    private VersionInfo() {
        // Пустой конструктор
    }

    private static void load() throws IOException {
        Properties properties = new Properties();
        InputStream stream =
                VersionInfo.class.getClassLoader().getResourceAsStream(VERSION_FILE_NAME);

        properties.load(stream);

        version = properties.getProperty("product.build.version");
        buildNumber = properties.getProperty("product.build.build");
        buildDate = properties.getProperty("product.build.date");
        // Set last, so a load that fails leaves the flag false and the next call tries again.
        isLoaded = true;
    }

    // Версия + номер сборки
    public static String getShortVersion() {
        if (!isLoaded) {
            try {
                load();
            } catch (IOException e) {
                log.error("Failed to load version data", e);
                // After a failure, getFullVersion gives "unknown (null)", because buildDate was
                // never read.
                return "unknown";
            }
        }

        return version + "." + buildNumber;
    }

    // Версия + номер сборки + дата
    public static String getFullVersion() {
        return getShortVersion() + " (" + buildDate + ")";
    }

    // Подробная информация о версии
    public static String getVersionInfo() {
        return "Version: " + getFullVersion();
    }

    public static void printInfo() {
        log.info(getVersionInfo());
    }
}

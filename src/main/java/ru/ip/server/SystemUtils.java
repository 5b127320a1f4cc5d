/*
 * Static helpers for the running JVM: setting java.home to the JRE or JDK path from
 * SystemProperties, listing classpath entries one per line, and reading a classpath resource as
 * UTF-8 text. The class has only static members and a private constructor.
 */
package ru.ip.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;

// Утилиты
public class SystemUtils {
    private SystemUtils() {
        // Пустой конструктор
    }

    // Установка домашней директории JRE
    public static void setJavaHomeJRE() {
        // Changes java.home for the whole JVM, so every later read of that property sees the new
        // path.
        System.setProperty("java.home", SystemProperties.getJavaHomeJRE());
    }

    public static void setJavaHomeJDK() {
        System.setProperty("java.home", SystemProperties.getJavaHomeJDK());
    }

    public static String getClassPath() {
        // The system loader is cast to URLClassLoader only when it is one; otherwise java.class.path is used.
        ClassLoader cl = ClassLoader.getSystemClassLoader();

        if (!(cl instanceof URLClassLoader)) {
            // Each classpath entry goes on its own line; if java.class.path is unset, the default
            // "" is used.
            return String.join("\n", System.getProperty("java.class.path", "").split(File.pathSeparator));
        }

        // URL.getFile returns the path part as it stands in the URL and does not decode it.
        return CommonUtils.join(
                Arrays.stream(((URLClassLoader) cl).getURLs())
                        .map(URL::getFile)
                        .collect(Collectors.toList()),
                "\n");
    }

    public static String getResourceFileAsString(String fileName) throws IOException {
        try (InputStream stream = SystemUtils.class.getClassLoader().getResourceAsStream(fileName)) {
            // getResourceAsStream returns null when no resource has that name, so the missing file
            // becomes a ServerException instead of failing later on read.
            if (stream == null) {
                throw new ServerException("File with fileName=" + fileName + " not found!");
            }

            try (InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                // The lines are joined with the platform line separator and no trailing one, so
                // the file's own line endings are not kept.
                return reader.lines().collect(Collectors.joining(System.lineSeparator()));
            }
        }
    }
}

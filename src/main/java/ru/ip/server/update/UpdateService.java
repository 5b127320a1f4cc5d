/*
 * Entry point of the platform update. update deletes the previous run's log files and finds the
 * current version from the record files left by earlier runs. It then builds and runs a chain of
 * PlatformVersionUpdater objects over the version directories under UPDATE_PATH. Versions are
 * ordered by number, then patch. The chain starts at the lowest version not below the current one,
 * so each updater hands off to the next higher version. With no record files, every version
 * directory is included.
 */
package ru.ip.server.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;

public class UpdateService {

    public static final String UPDATE_FOLDER_PATH = SystemProperties.getUpdateFolderPath();
    /**
     * Each subdirectory here is parsed as a Version, so its name needs a dotted "<number>.<patch>"
     * form.
     */
    public static final String UPDATE_PATH = FilenameUtils.concat(
            UPDATE_FOLDER_PATH,
            "new-ip-app/WEB-INF/classes/resources/system_loads/versions");

    /**
     * Shared with PlatformVersionUpdater, which appends import logs here and creates the file when
     * it is missing.
     */
    public static final String UPDATE_LOG_PATH = FilenameUtils.concat(UPDATE_FOLDER_PATH, "update.log");
    /**
     * Deleted together with the update log at the start of each update.
     */
    public static final String UPDATE_FAILED_PATH = FilenameUtils.concat(UPDATE_FOLDER_PATH, "updateError.log");

    /**
     * Compares numerically, so 3.10 sorts after 3.9, where a string comparison would put it
     * before.
     */
    private static final Comparator<Version> versionComparator = Comparator.comparingInt(Version::getNumber).thenComparingInt(Version::getPatch);

    private static final String IO_READ_EXCEPTION_MESSAGE = "Could not read files in directory '%s', reason '%s'";
    private static final String IO_CLEAN_EXCEPTION_MESSAGE = "Could not clean files in directory '%s', reason '%s'";

    private UpdateService() {
    }

    public static void update() {
        // Runs first so the log files hold only this run's output.
        clean();
        getCurrentVersionUpdater().updateVersion();
    }

    private static PlatformVersionUpdater getCurrentVersionUpdater() {
        Optional<Version> optionalCurrentVersion = getCurrentVersion();

        try (Stream<Path> stream = Files.list(Paths.get(UPDATE_PATH))) {
            // The descending sort plus a fold with a null seed builds the chain backwards. For
            // 3.1, 3.2 and 4.0, the fold makes 4.0 with no next, then 3.2 pointing to it, then 3.1
            // pointing to 3.2, and returns 3.1 as the head.
            return stream
                    .filter(Files::isDirectory)
                    .map(Version::new)
                    .filter(v -> optionalCurrentVersion.map(currentVersion -> isBiggerOrEqualVersion(v, currentVersion)).orElse(Boolean.TRUE))
                    .sorted(versionComparator.reversed())
                    .reduce(
                            null,
                            (prevUpdater, version) ->
                                    new PlatformVersionUpdater(
                                            version.getPath(),
                                            prevUpdater
                                    ),
                            (u1, u2) -> u2); // combiner is for case you use your pipeline in parallel
        } catch (IOException e) {
            throw new ServerException(String.format(IO_READ_EXCEPTION_MESSAGE, UPDATE_PATH, e.getMessage()), e);
        }
    }

    /**
     * Equal counts as included, so the current version's directory is visited again and any of its
     * files not yet in its record file are loaded.
     */
    private static boolean isBiggerOrEqualVersion(Version version, Version currentVersion) {
        return versionComparator.compare(version, currentVersion) >= 0;
    }

    /**
     * Record files are named "<version>.txt", so "3.2.txt" parses to number 3 and patch 2 with the
     * trailing part ignored; the highest one is taken as current. Empty when the folder is missing
     * or holds no regular files.
     */
    private static Optional<Version> getCurrentVersion() {
        Path path = Paths.get(SystemProperties.getUpdatesPath(Constants.SYSTEM_WORKSPACE_ID));
        if (Files.exists(path)) {
            try (Stream<Path> stream = Files.list(path)) {
                return stream
                        .filter(Files::isRegularFile)
                        .map(Version::new)
                        .max(versionComparator);
            } catch (IOException e) {
                throw new ServerException(String.format(IO_READ_EXCEPTION_MESSAGE, path, e.getMessage()), e);
            }
        }

        return Optional.empty();
    }

    private static void clean() {
        try {
            // deleteIfExists lets a first run with no earlier logs succeed.
            Files.deleteIfExists(Paths.get(UPDATE_LOG_PATH));
            Files.deleteIfExists(Paths.get(UPDATE_FAILED_PATH));
        } catch (IOException e) {
            throw new ServerException(String.format(IO_CLEAN_EXCEPTION_MESSAGE, UPDATE_FOLDER_PATH, e.getMessage()), e);
        }
    }

}

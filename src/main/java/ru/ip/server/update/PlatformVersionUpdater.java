/*
 * Applies one version's JSON data loads, then starts the next updater in a singly linked chain.
 * For each version, a record file "<version>.txt" under the system workspace updates path lists
 * the file names already imported. updateVersion makes sure that file and the shared update log
 * exist, then reads the record. It imports each JSON file in the version directory that is not yet
 * listed, and appends each name after its import succeeds. Only then does it move on. Every import
 * attempt is appended to the update log, and a file that still fails after five attempts throws
 * and stops the rest of the chain.
 */
package ru.ip.server.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.script.IntegrationDataType;
import ru.ip.server.support.transport.UnloadImportEngine;

public class PlatformVersionUpdater {

    /**
     * Formatted with the version first and the load file path second.
     */
    public static final String COULD_NOT_LOAD_MESSAGE = "Could not load update data for version '%s' from file '%s'";

    /**
     * Last name segment of the directory: a directory ".../versions/3.2" gives "3.2", which also
     * names the record file "3.2.txt".
     */
    private final String version;
    private final Path path;
    /**
     * Updater to run after this one; null at the end of the chain, which getNext turns into an
     * empty Optional.
     */
    private final PlatformVersionUpdater next;

    public PlatformVersionUpdater(Path path, PlatformVersionUpdater next) {
        this.version = path.getFileName().toString();
        this.path = path;
        this.next = next;
    }

    public Path getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    public Optional<PlatformVersionUpdater> getNext() {
        return Optional.ofNullable(next);
    }

    @Override
    public String toString() {
        // Prints next as well, so the output nests the whole rest of the chain.
        return "PlatformVersionUpdater{" +
                "version='" + version + '\'' +
                ", path=" + path +
                ", next=" + next +
                '}';
    }

    public void updateVersion() {
        // Must run before getVersionLoadedLoads, because reading a record file that does not exist
        // throws.
        createVersionFile();

        Set<String> loadedLoads = getVersionLoadedLoads();

        // Compares by file name only, since the record file stores names without directories;
        // pending loads run in the order Files.list returned them, which is not sorted here.
        getVersionLoads()
                .stream()
                .filter(load -> !loadedLoads.contains(Paths.get(load).getFileName().toString()))
                .forEach(this::load);

        // Reached only if every pending load succeeded, since a failed load throws out of this
        // method.
        callNext();
    }

    private void createVersionFile() {
        String systemUpdatePath = SystemProperties.getUpdatesPath(Constants.SYSTEM_WORKSPACE_ID);
        if (!Files.exists(Paths.get(systemUpdatePath))) {
            createFolders(systemUpdatePath);
        }

        String versionFile = FilenameUtils.concat(systemUpdatePath, getVersion() + ".txt");
        if (!Files.exists(Paths.get(versionFile))) {
            createFile(versionFile);
        }

        // The log must exist because load appends with APPEND and no CREATE option, which fails on
        // a missing file.
        if (!Files.exists(Paths.get(UpdateService.UPDATE_LOG_PATH))) {
            createFile(UpdateService.UPDATE_LOG_PATH);
        }
    }

    private Set<String> getVersionLoadedLoads() {
        String versionFile = FilenameUtils.concat(SystemProperties.getUpdatesPath(Constants.SYSTEM_WORKSPACE_ID), getVersion() + ".txt");
        try {
            // Each line is one loaded file name; duplicate lines collapse in the set.
            return new HashSet<>(Files.readAllLines(Paths.get(versionFile)));
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    private List<String> getVersionLoads() {
        // Lists only direct entries of the version directory, so JSON files in subdirectories are
        // not loaded; the results are full path strings.
        try (Stream<Path> stream = Files.list(getPath())) {
            return stream
                    .filter(Files::isRegularFile)
                    .map(Path::toString)
                    .filter(s -> s.endsWith(IntegrationDataType.JSON.getFileEnding()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    private void load(String path) {
        try {
            // Retries the whole import with a fresh engine until it reports no errors, at most
            // five times. Errors on attempts one to four with success on the fifth still record
            // the file, while errors on all five throw after the fifth log is written.
            int loadCount = 0;
            boolean notLoaded;
            do {
                UnloadImportEngine unloadImportEngine = new UnloadImportEngine(path);
                unloadImportEngine.importData();
                notLoaded = unloadImportEngine.isHasErrors();
                loadCount++;
                // Appended on every attempt, failed ones included, so the update log shows each
                // retry.
                Files.write(Paths.get(UpdateService.UPDATE_LOG_PATH), unloadImportEngine.getImportLog().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                if (notLoaded && loadCount == 5) {
                    throw new ServerException(String.format(COULD_NOT_LOAD_MESSAGE, getVersion(), path));
                }
            } while (notLoaded);

            // Written only after an import with no errors, which is what makes a later run skip
            // this file; the newline ends each entry so readAllLines returns one name per line.
            Files.write(
                    Paths.get(FilenameUtils.concat(SystemProperties.getUpdatesPath(Constants.SYSTEM_WORKSPACE_ID), getVersion() + ".txt")),
                    (Paths.get(path).getFileName()+"\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    private void callNext() {
        // Recurses, so the whole chain runs on one call stack from this version to the last.
        getNext().ifPresent(PlatformVersionUpdater::updateVersion);
    }

    private void createFile(String filePath) {
        try {
            // Throws if the file already exists, which is why each caller checks first.
            Files.createFile(Paths.get(filePath));
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    private void createFolders(String filePath) {
        try {
            // Creates any missing parent folders as well.
            Files.createDirectories(Paths.get(filePath));
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

}

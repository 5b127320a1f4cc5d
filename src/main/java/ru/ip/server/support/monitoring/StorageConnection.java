/*
 * Probes a storage directory through one fixed-name test file: createTestFile writes content
 * there, then checkTestFile compares the file with expected text or getTestFileContents reads it
 * back for display.
 */
package ru.ip.server.support.monitoring;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

public class StorageConnection {

    private final static Log log = Log.getLogger(StorageConnection.class.getName());

    private final static String TEST_FILE_NAME = "_storage_test_file.txt";

    private final String fileLocation;

    public StorageConnection(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    private String getFullFileName() {
        return FilenameUtils.concat(fileLocation, TEST_FILE_NAME);
    }

    public void createTestFile(String fileContent) throws IOException {
        String fullFieldName = getFullFileName();
        log.info(String.format("Write test file %s with content: %s", fullFieldName, fileContent));
        // Commons IO creates missing parent directories and overwrites an existing test file.
        FileUtils.writeStringToFile(new File(fullFieldName), fileContent, StandardCharsets.UTF_8);
    }

    public String getTestFileContents() {
        try {
            return FileUtils.readFileToString(new File(getFullFileName()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed read test file contents: " + getFullFileName(), e);
            // On a read failure the cause message is returned in place of the contents, so callers
            // get a string either way.
            return ExceptionUtils.getCauseMessage(e);
        }
    }

    public boolean checkTestFile(String checkContent) throws IOException {
        String fileContent = FileUtils.readFileToString(new File(getFullFileName()), StandardCharsets.UTF_8);
        // The comparison is exact, and a read failure propagates as IOException, unlike
        // getTestFileContents.
        return checkContent.equals(fileContent);
    }
}

/*
 * Contract for exporting workspace code to a directory or a zip byte array. Its default helpers
 * map a dot-separated package to a subdirectory of the export root. prepareDirectory deletes that
 * whole subdirectory, so it must run before exportClass writes into it.
 */
package ru.ip.server.integration.ide;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public interface WorkspaceCodeExportInterface {

    String exportCodeToDirectory(Integer workspaceId, String exportDirectory) throws IOException;
    byte[] exportCodeToZipByteArray() throws IOException;

    default void exportClass(String fileName, String exportDirectory, String classPackage, String classCode) throws IOException {
        // For root "/out" and package "a.b" the file goes under "/out/a/b";
        // FileUtils.writeStringToFile creates missing parent directories.
        String fullPath = FilenameUtils.concat(exportDirectory, classPackage.replace(".", File.separator));
        fullPath = FilenameUtils.concat(fullPath, fileName);
        FileUtils.writeStringToFile(new File(fullPath), classCode, StandardCharsets.UTF_8.name());
    }

    default void prepareDirectory(String exportDirectory, String classPackage) throws IOException {
        // Предварительно очистим директорию от файлов
        FileUtils.deleteDirectory(new File(FilenameUtils.concat(exportDirectory, classPackage.replace(".", File.separator))));
    }
}

/*
 * Builds an in-memory zip of a directory tree. The tree is walked once to collect its regular
 * files in sorted path order, and each file is then streamed into its own entry, named by its path
 * relative to the root.
 */
package ru.ip.server.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Zips every file under the directory, subdirectories included, into memory. Entry names are
     * the paths relative to the directory with "/" separators, e.g. "ru/classlibrary/Lib.java".
     */
    public static byte[] zipAndGetByteArray(String directoryPath) throws IOException {
        Path root = Paths.get(directoryPath);
        List<Path> files;
        // Files.walk holds directory handles open, so the stream is closed here; a directory that
        // does not exist makes the walk throw NoSuchFileException.
        try (Stream<Path> paths = Files.walk(root)) {
            // Sorting fixes the entry order, so the same tree gives the same entry sequence;
            // directories get no entries of their own, so an empty subdirectory leaves no trace in
            // the archive.
            files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The zip stream must be closed before the bytes are taken, because closing writes the
        // archive's central directory; an empty tree still yields a valid empty archive.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            for (Path file : files) {
                // On Windows the relative path uses backslashes, and zip entry names need forward
                // slashes.
                zipOutputStream.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }
        return outputStream.toByteArray();
    }
}

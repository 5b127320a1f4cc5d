/*
 * Reads a file as UTF-8 text, either whole into a string or as a raw stream that the caller
 * handles.
 */
package ru.ip.server.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TextFileReaderUtils {

    private TextFileReaderUtils(){}

    public static String getStringFromFile(String path) throws IOException {
        StringBuilder resultStringBuilder = new StringBuilder();
        // "\n" is appended after each line, so CRLF endings become LF and non-empty content ends
        // with a newline, e.g. "a\r\nb" becomes "a\nb\n".
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getInputStreamFromFile(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                resultStringBuilder.append(line).append("\n");
            }
        }
        return resultStringBuilder.toString();
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream getInputStreamFromFile(String path) throws IOException {
        final InputStream result = Files.newInputStream(Paths.get(path));
        return result;
    }
}

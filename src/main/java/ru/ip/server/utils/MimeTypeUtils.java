package ru.ip.server.utils;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * Looks up a MIME type from the file name's extension through the JDK file name map; it returns
 * null when the type is unknown.
 */
public class MimeTypeUtils {
    private MimeTypeUtils() {
    }

    public static String getMimeTypeByFileName(String fileName) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(fileName);
    }
}

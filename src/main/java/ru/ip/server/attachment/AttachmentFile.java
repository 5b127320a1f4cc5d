package ru.ip.server.attachment;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A file name with the file content held in memory; what storage services write and read.
 */
public class AttachmentFile {
    /**
     * The name is stored as given; nothing here checks it for null or empty.
     */
    private final String fileName;
    private final byte[] data;

    public AttachmentFile(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    /**
     * Reads the whole stream into memory and does not close it; the caller still owns the stream.
     */
    public AttachmentFile(String fileName, InputStream inputStream) throws IOException {
        this(fileName, IOUtils.toByteArray(inputStream));
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the held array itself, not a copy, so writing to it changes this file's content.
     */
    public byte[] getData() {
        return data;
    }
}

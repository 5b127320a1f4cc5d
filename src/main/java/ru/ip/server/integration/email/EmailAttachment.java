package ru.ip.server.integration.email;

/**
 * One attachment of an incoming mail: the decoded file name and the file content.
 */
public class EmailAttachment {

    private final String fileName;
    private final byte[] data;

    public EmailAttachment(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }
}

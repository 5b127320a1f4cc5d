package ru.ip.server.integration.email;

import ru.ip.server.attachment.AttachmentFile;

/**
 * One attachment of an incoming mail: the decoded file name and the file content.
 */
public class EmailAttachment extends AttachmentFile {

    /**
     * The file name is stored as passed in.
     */
    public EmailAttachment(String fileName, byte[] data) {
        super(fileName, data);
    }
}

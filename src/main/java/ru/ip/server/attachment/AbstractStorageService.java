/*
 * Base for storage services that keeps the attachment data path given at construction and returns
 * it to subclasses.
 */
package ru.ip.server.attachment;

public abstract class AbstractStorageService implements StorageService {
    private final String attachmentDataPath;

    AbstractStorageService(String attachmentDataPath) {
        this.attachmentDataPath = attachmentDataPath;
    }

    public String getAttachmentDataPath() {
        return attachmentDataPath;
    }
}

/*
 * Storage service for the S3 storage type. It passes the data path to the base class, and
 * registerFile and getFile return null.
 */
package ru.ip.server.attachment;

public class S3StorageService extends AbstractStorageService {
    public S3StorageService(String attachmentDataPath) {
        super(attachmentDataPath);
    }

    @Override
    public String registerFile(AttachmentFile attachmentFile) {
        return null;
    }

    @Override
    public AttachmentFile getFile(String storageId) {
        return null;
    }
}

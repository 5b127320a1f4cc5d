package ru.ip.server.integration.messenger;

/**
 * A file sent with a message, known by its Telegram file_id; see TelegramMediaFactory.
 */
public class TelegramMedia {

    /**
     * The file_id identifies the file to Telegram. The name is a separate value and may stay
     * unset.
     */
    private String fileId;
    private String fileName;

    public TelegramMedia() {
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

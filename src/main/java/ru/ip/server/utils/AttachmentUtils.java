/*
 * Moves attachments between files on disk and the attachment store through AttachmentService, and
 * reads an attachment's display name and extension from its database record.
 */
package ru.ip.server.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;

public class AttachmentUtils {

    private AttachmentUtils() {
    }

    public static Integer importAttachment(String fromFilePath) throws IOException {
        // Only the last path segment becomes the attachment's name.
        String fileName = FilenameUtils.getName(fromFilePath);
        // The stream is closed once registerAttachment returns, so the data must be read by then;
        // the returned id comes from registerAttachment.
        try (InputStream inputStream = Files.newInputStream(Paths.get(fromFilePath))) {
            AttachmentService attachmentService = new AttachmentService();
            return attachmentService.registerAttachment(new AttachmentFile(fileName, inputStream));
        }
    }

    public static void exportAttachment(Integer attachmentId, String toFilePath) throws IOException {
        AttachmentService attachmentService = new AttachmentService();
        AttachmentFile attachmentFile = attachmentService.getAttachmentFile(attachmentId);
        // commons-io creates missing parent folders and overwrites an existing file.
        FileUtils.writeByteArrayToFile(new File(toFilePath), attachmentFile.getData());
    }

    public static String getFileExtension(Integer attachmentId) {
        String displayName = getFileDisplayName(attachmentId);
        // Null when the record is missing; "report.pdf" gives "pdf", and a display name with no
        // dot gives an empty string.
        return displayName != null ? FilenameUtils.getExtension(displayName) : null;
    }

    public static String getFileDisplayName(Integer attachmentId) {
        // Selects only the display name column of the one record.
        EntityDTO attachmentDTO = QueryUtils.select(Collections.singletonList(FieldNameConstants.DISPLAY_NAME))
                .from(EntityNameConstants.ATTACHMENT)
                .whereId(attachmentId)
                .getRecord();

        if (!CommonUtils.isEmpty(attachmentDTO)) {
            return attachmentDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        }
        return null;
    }

}

package ru.ip.server.attachment;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class AttachmentService {

    /**
     * Сохраняет файл в хранилище, используя соответствующий провайдер, и возвращает id нового экземпляра таблицы Attachment, содержащего
     * информацию о файле.
     *
     * @param attachmentFile файл для сохранения
     * @return id новой записи Attachment с информацией о сохраненном файле
     */
    public Integer registerAttachment(AttachmentFile attachmentFile) {
        // The attachment is stored under and tagged with the caller's workspace. Later reads
        // resolve storage from this stored workspaceId, not from the reader's.
        Integer workspaceId = ContextUtils.getWorkspaceId();
        StorageService storageService = StorageServiceFactory.getStorageService(workspaceId);

        // The file is written before the record is inserted. If doInsert fails, the stored file
        // remains without an Attachment row.
        String shortName = storageService.registerFile(attachmentFile);

        EntityDTO attachmentRecord = new EntityDTO(EntityNameConstants.ATTACHMENT);
        attachmentRecord.set(FieldNameConstants.SHORT_NAME, shortName);
        attachmentRecord.set(FieldNameConstants.DISPLAY_NAME, attachmentFile.getFileName());
        attachmentRecord.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        attachmentRecord.set(FieldNameConstants.IS_ACTIVE, true);
        // FilenameUtils gives "" when there is no extension, for example "report" gives "" while
        // "a.pdf" gives "pdf".
        attachmentRecord.set("extension", FilenameUtils.getExtension(attachmentFile.getFileName()));

        attachmentRecord.doInsert();
        return attachmentRecord.getId();
    }

    /**
     * Возвращает структуру {@link AttachmentFile}, содержащую данные для записи Attachment с {@code attachmentId}
     *
     * @param attachmentId id записи Attachment, для которой необходимо получить файл
     * @return файл для записи Attachment с данным {@code attachmentId}
     */
    public AttachmentFile getAttachmentFile(Integer attachmentId) {
        // Inactive (removed) attachments are still found by id and can still be read.
        EntityDTO entityDTO = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachmentId);
        if (entityDTO == null) throw new ValidationException(String.format("Attachment with id=%s not found", attachmentId));

        // The storage service is chosen from the record's own workspace, so the file path matches
        // the one used at registration.
        StorageService storageService = StorageServiceFactory.getStorageService(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        return storageService.getFile(entityDTO.getShortName());
    }

    /**
     * Удаляет запись Attachment с данным {@code attachmentId}. В действительности, запись не удаляется, а только
     * помечается как неактивная (поле {@code isActive} становится {@code false})
     *
     * @param attachmentId id записи, которую требуется пометить как неактивную
     */
    public void removeAttachment(Integer attachmentId) {
        EntityDTO entityDTO = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachmentId);
        // An unknown id is a ValidationException. The stored file is left untouched, and only the
        // flag changes.
        if (entityDTO == null) throw new ValidationException(String.format("Attachment with id=%s not found", attachmentId));

        entityDTO.set(FieldNameConstants.IS_ACTIVE, false);
        entityDTO.doUpdate();
    }
}

package ru.ip.server.attachment;

/**
 * shortName is the only key linking an Attachment record to its stored bytes, so it must stay
 * stable for a given file.
 */
public interface StorageService {

    /**
     * Сохраняет файл в соответствующем хранилище и возвращает его уникальный идентификатор в нем.
     *
     * @param attachmentFile сохраняемый файл
     * @return короткое имя файла ({@code shortName}) - уникальный идентификатор файла в хранилище
     */
    String registerFile(AttachmentFile attachmentFile);

    /**
     * Возвращает файл из хранилища с коротким именем {@code shortName}
     *
     * @param shortName короткое имя файла
     * @return файл с коротким именем {@code shortName}
     */
    AttachmentFile getFile(String shortName);
}

package ru.ip.server.attachment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;

/**
 * Сервис для хранения файлов на локальной файловой системе в папках рабочего пространства.
 */
public class FileSystemStorageService extends AbstractStorageService {
    /**
     * Selects the per-workspace folder. Files from different workspaces never share a directory.
     */
    private final Integer workspaceId;

    public FileSystemStorageService(Integer workspaceId, String attachmentDataPath) {
        super(attachmentDataPath);
        this.workspaceId = workspaceId;
    }

    /**
     * Сохраняет файл в хранилище и возвращает его уникальный идентификатор в локальном хранилище
     *
     * @param attachmentFile сохраняемый файл
     * @return короткое имя ({@code shortName}) файла - уникальный идентификатор файла в локальном хранилище
     */
    @Override
    public String registerFile(AttachmentFile attachmentFile) {
        try {
            // Every call gets a new random name, so registering the same file twice stores two
            // copies.
            String shortName = getShortName(attachmentFile.getFileName());
            String osLocation = getOSLocation(shortName);
            // writeByteArrayToFile creates any missing parent folders and overwrites an existing
            // file.
            FileUtils.writeByteArrayToFile(new File(osLocation), attachmentFile.getData());
            return shortName;
        } catch (Exception ex) {
            // Every IO or other failure is rethrown wrapped in ServerException.
            throw new ServerException(ex);
        }
    }

    /**
     * Возвращает структуру {@link AttachmentFile} с информацией о файле с коротким именем {@code attachShortName}
     *
     * @param attachShortName короткое имя файла
     */
    @Override
    public AttachmentFile getFile(String attachShortName) {
        try {
            String osLocation = getOSLocation(attachShortName);
            return new AttachmentFile(attachShortName, Files.readAllBytes(Paths.get(osLocation)));
        } catch (Exception ex) {
            throw new ServerException(ex);
        }
    }

    /**
     * Возвращает сгенерированное короткое имя файла: случайный UUID с расширением исходного файла.
     * Если у {@code displayName} нет расширения, возвращает имя без расширения
     *
     * @param displayName оригинальное имя файла
     * @return сгенерированное короткое имя файла
     */
    private static String getShortName(String displayName) {
        String extension = FilenameUtils.getExtension(displayName);
        String shortName = CommonUtils.getRandomUUIDAsString();
        // An empty extension adds no trailing dot, for example "notes" becomes "<uuid>" and
        // "a.PDF" becomes "<uuid>.PDF".
        if (extension != null && !extension.isEmpty()) {
            shortName += "." + extension;
        }
        return shortName;
    }

    /**
     * Возвращает физическое расположение файла в хранилище по его короткому имени
     *
     * @param shortName короткое имя файла
     * @return физическое расположение файла в хранилище
     */
    private String getOSLocation(String shortName) {
        // The path layout is <attachmentDataPath>/<workspace folder>/attachments/<shortName>.
        // FilenameUtils.concat returns null if a segment cannot be joined.
        String wsFolder = FilenameUtils.concat(SystemProperties.getWorkspaceFolderName(getWorkspaceId()), "attachments");
        String wsPath = FilenameUtils.concat(getAttachmentDataPath(), wsFolder);
        return FilenameUtils.concat(wsPath, shortName);
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }
}

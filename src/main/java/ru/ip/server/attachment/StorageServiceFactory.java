package ru.ip.server.attachment;

import ru.ip.server.SystemProperties;
import ru.ip.server.utils.ContextUtils;

/**
 * Фабрика для создания экземпляров {@link StorageService}
 */
public class StorageServiceFactory {

    private StorageServiceFactory() {
    }

    /**
     * Возвращает сервис для работы с хранилищем файлов текущего рабочего пространства
     *
     * @return экземпляр {@code StorageService} для текущего рабочего пространства
     */
    public static StorageService getStorageService() {
        return getStorageService(ContextUtils.getWorkspaceId());
    }

    /**
     * Возвращает сервис для работы с хранилищем файлов
     *
     * @param workspaceId принадлежность рабочему пространству
     * @return экземпляр {@link StorageService}, обеспечивающий управление файлами
     */
    public static StorageService getStorageService(Integer workspaceId) {
        // The provider and root path are read on every call. Each call builds a new service
        // instance, and nothing is cached.
        return getStorageService(SystemProperties.getInstance().getAttachmentStorageProvider(), workspaceId,
                SystemProperties.getInstance().getAttachmentDataPath());
    }

    /**
     * Возвращает storage сервис для переданного типа хранилища
     *
     * @param storageType тип хранилища
     * @param workspaceId принадлежность рабочему пространству
     * @param storagePath путь для хранения
     * @return экземпляр {@link StorageService}, обеспечивающий управление файлами
     */
    public static StorageService getStorageService(StorageType storageType, Integer workspaceId, String storagePath) {
        // A null storageType matches neither branch and falls through to the
        // IllegalArgumentException.
        if (StorageType.FILE_SYSTEM.equals(storageType)) {
            return new FileSystemStorageService(workspaceId, storagePath);
        } else if (StorageType.S3.equals(storageType)) {
            // The workspace is not passed, so S3 storage does not separate files by workspace.
            return new S3StorageService(storagePath);
        }
        throw new IllegalArgumentException("No StorageService for storageType=" + storageType);
    }
}

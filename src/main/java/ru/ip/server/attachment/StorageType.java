/*
 * Storage backends that StorageServiceFactory maps to a StorageService implementation.
 */
package ru.ip.server.attachment;

public enum StorageType {
    FILE_SYSTEM,
    S3
}

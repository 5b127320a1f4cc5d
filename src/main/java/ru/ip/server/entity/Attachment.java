/*
 * Wraps an attachment metadata record (EntityDTO) together with its file content. For a stored
 * attachment, the content is loaded lazily from the workspace's StorageService, using the record's
 * short name as the key. Instances come from an existing record, given by id or as a DTO, or from
 * a new file name and bytes; doInsert registers those bytes with storage before it inserts the
 * record. getFile and its variants write the content to a File, optionally renamed to the display
 * name, while getData returns the bytes without using the disk.
 */
package ru.ip.server.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.StorageService;
import ru.ip.server.attachment.StorageServiceFactory;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class Attachment {
	public static final String ATTACHMENT_ID = "attachmentId";
	public static final String DISPLAY_NAME = "displayName";
	private static final Log log = Log.getLogger(Attachment.class);
	/**
	 * getAttachmentInfo returns this same object, so callers share and can change its state.
	 */
	private final EntityDTO attachmentInfo;
	/**
	 * Content cache: set directly by the byte constructors, otherwise null until
	 * loadAttachmentFile first runs.
	 */
	private AttachmentFile attachmentFile;

	/**
	 * Loads the record with one query by id; a null or empty result throws
	 * IllegalArgumentException, so an instance built this way always has metadata.
	 */
	@Deprecated
	public Attachment(Integer attachmentId) {
		this.attachmentInfo = QueryUtils.select()
				.from(EntityNameConstants.ATTACHMENT)
				.whereId(attachmentId)
				.getRecord();

		if (this.attachmentInfo == null || this.attachmentInfo.isEmpty()) {
			throw new IllegalArgumentException("Attachment with ID " + attachmentId + " not found");
		}

	}

	/**
	 * Takes the record as it is, with no lookup and no null check; the content is fetched later,
	 * on demand.
	 */
	public Attachment(EntityDTO attachmentInfo) {
		this.attachmentInfo = attachmentInfo;
	}

	/**
	 * Builds an unsaved record holding only displayName and the extension taken from fileName, for
	 * example 'pdf' for 'report.pdf'; the bytes stay in memory until doInsert.
	 */
	public Attachment(String fileName, byte[] data) {
		this.attachmentInfo = new EntityDTO(EntityNameConstants.ATTACHMENT);
		this.attachmentInfo.set(DISPLAY_NAME, fileName);
		this.attachmentInfo.set("extension", FilenameUtils.getExtension(fileName));
		this.attachmentFile = new AttachmentFile(fileName, data);
	}

	/**
	 * Reads the whole stream into memory first; the stream is not closed here.
	 */
	public Attachment(String fileName, InputStream is) throws IOException {
		this(fileName, IOUtils.toByteArray(is));
	}

	public Integer getAttachmentId() {
		return attachmentInfo.getAsInteger(ATTACHMENT_ID);
	}

	/**
	 * Falls back to the current context's workspace when the record has none, as with a record
	 * built from bytes before doInsert.
	 */
	public Integer getWorkspaceId() {
		Integer wsId = attachmentInfo.getAsInteger(FieldNameConstants.WORKSPACE_ID);
		if (wsId == null) {
			wsId = ContextUtils.getWorkspaceId();
		}

		return wsId;
	}

	public String getDisplayName() {
		return  attachmentInfo.getAsString(DISPLAY_NAME);
	}

	/**
	 * Fetches from storage at most once per instance; later calls reuse the cached AttachmentFile.
	 */
	private void loadAttachmentFile() {
		// Loading already done
		if (attachmentFile != null) {
			return;
		}

		// The short name is the key passed to storage; without it there is nothing to fetch, so
		// this throws IllegalStateException.
		String shortName = attachmentInfo.getShortName();
		if (shortName == null) {
			throw new IllegalStateException("Unknown attachment source: id=" + attachmentInfo.getId()
				+ ", shortName=" + shortName);
		}

		StorageService storageService = StorageServiceFactory.getStorageService(getWorkspaceId());
		attachmentFile = storageService.getFile(shortName);
	}

	/**
	 * Для разных реализаций StorageService будет файл из разных источников.
	 * Для FileStorageService используется файл, папки которого созданы с задействованием
	 * workspaceId. Для DBStorageService используется вновь созданный файл.
	 */
	public File getFile() {
		try {
			loadAttachmentFile();

			// The path comes only from the stored file name, and each call writes the loaded bytes
			// to it again.
			File file = new File(attachmentFile.getFileName());
			FileUtils.writeByteArrayToFile(file, attachmentFile.getData());

			return file;
		} catch (Exception e) {
			log.error("Failed getFile for attachmentId: " + attachmentInfo.getId() + ": " + ExceptionUtils.getCauseMessage(e), e);
			throw new ServerException(e);
		}
	}

	/**
	 * Returns the bytes without writing a file; unlike getFile, errors from loading are not
	 * wrapped.
	 */
	public byte[] getData() {
		loadAttachmentFile();

		return attachmentFile.getData();
	}

	/**
	 * Для разных реализаций StorageService будет файл из разных источников.
	 * Для FileStorageService используется файл, папки которого созданы с задействованием
	 * workspaceId. Для DBStorageService используется вновь созданный файл.
	 * @param renameToDisplay переименовать в displayName, иначе оставить shortName
	 */
	public File getFile(Boolean renameToDisplay) {
		File file = getFile();
		// null counts as false. If renameTo fails, the file keeps its stored name and is still
		// returned.
		if (CommonUtils.nullSub(renameToDisplay, false)) {
			File renamed = new File(getDisplayName());
			if (file.renameTo(renamed)) {
				file = renamed;
			}
		}

		return file;
	}

	/**
	 * Writes the file through getFile and reads it back, so the result equals getData but costs a
	 * disk round trip; try-with-resources closes the stream.
	 */
	public byte[] getDataAsByteArray() throws IOException {
		try (InputStream is = Files.newInputStream(getFile().toPath())) {
			return IOUtils.toByteArray(is);
		}
	}

	/**
	 * Перед этим нужно закачать файл.
	 */
	@Deprecated
	public void doInsert() {
		// Without in-memory content there is nothing to store, so the method only logs a warning.
		if (attachmentFile == null || attachmentFile.getData() == null) {
			log.warn("Nothing to SAVE! byte [] data is NULL.");
			return;
		}

		Integer attachmentId = getAttachmentId();
		Integer workspaceId = getWorkspaceId();
		// An existing id means the record was already saved, so storage is not called again and
		// only a warning is logged.
		if (attachmentId == null) {
			String fileName = attachmentInfo.getAsString(DISPLAY_NAME);

			StorageService storageService = StorageServiceFactory.getStorageService(workspaceId);
			// Storage is written first, and its returned id becomes the record's short name, which
			// loadAttachmentFile later uses as the fetch key.
			String storageId = storageService.registerFile(attachmentFile);

			attachmentInfo.set(FieldNameConstants.IS_ACTIVE, true);
			attachmentInfo.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
			attachmentInfo.set(FieldNameConstants.SHORT_NAME, storageId);
			attachmentInfo.set("extension", FilenameUtils.getExtension(fileName));
			attachmentInfo.doInsert();

		} else {
			log.warn("Attachment " + attachmentId + ": " + attachmentInfo.getAsString(DISPLAY_NAME) + " has already saved.");
		}

	}

	/**
	 * Удаляется только запись с метаданными, а не сам файл.
	 */
	@Deprecated
	public void doDelete() {
		// Soft delete: the record is flagged inactive and updated, and the stored file is kept; a
		// record without an id is left unchanged.
		Integer attachmentId = getAttachmentId();
		if (attachmentId != null) {
			attachmentInfo.set("isActive", false);
			//TODO сделать удаление соответствующей записи из entityAttachment
			attachmentInfo.doUpdate();
		}

	}

	public EntityDTO getAttachmentInfo(){
		return attachmentInfo;
	}

	/**
	 * Получить логическое расположение файла вложения в файловой системе
	 */
	@Deprecated
	public String getOSLocation() {
		// Joins the workspace attachment directory and the short name without checking that the
		// file exists.
		return FilenameUtils.concat(SystemProperties.getAttachmentPath(getWorkspaceId()), attachmentInfo.getShortName());
	}

	public Integer getCreatedById() {
		return attachmentInfo.getCreatedById();
	}

	public Timestamp getCreatedTime() {
		return attachmentInfo.getCreatedTime();
	}

	/**
	 * Derived from the display name, not from the stored extension field.
	 */
	public String getExtension() {
		return FilenameUtils.getExtension(getDisplayName());
	}

}

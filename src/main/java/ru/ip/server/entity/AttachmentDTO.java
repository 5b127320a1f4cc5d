/*
 * Flat view of an attachment for display: id, display name, the creator's full name, the creation
 * time as a string, and a read-only flag. The static list builders choose a where-clause for a
 * record's ENTITYATTACHMENT links and turn every link into a DTO, loading each attachment by id.
 * The clause comes from the field format's lookup query when it has one, otherwise from the
 * default EntityAttachment query. A link is read-only when it points to a different entity type or
 * entity than the record.
 */
package ru.ip.server.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.rest.v2.response.dto.AttachDTO;
import ru.ip.server.security.User;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class AttachmentDTO {
	private Integer attachmentId;
	private String displayName;
	private String createdName;
	private String createdTime;
	/**
	 * Starts as false; the list builders set it from each link's owner.
	 */
	private Boolean isReadOnly = false;

	public AttachmentDTO(Integer attachmentId) {
		setContents(new Attachment(attachmentId));
	}

	public AttachmentDTO(Attachment attachment) {
		setContents(attachment);
	}

	/**
	 * A null attachment leaves every field null; createdName stays null when the creator id is
	 * missing or no user is found.
	 */
	private void setContents(Attachment attachment) {
		if (attachment != null) {
			this.attachmentId = attachment.getAttachmentId();
			this.displayName = attachment.getDisplayName();
			this.createdTime = CastUtils.getStringValue(attachment.getCreatedTime());

			if (attachment.getCreatedById() != null) {
				User user = UserUtils.getUser(attachment.getCreatedById());
				this.createdName = Optional.ofNullable(user).map(User::getFullName).orElse(null);
			}

		}

	}

	public Integer getAttachmentId() {
		return attachmentId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getCreatedName() {
		return createdName;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public Boolean isReadOnly() {
		return isReadOnly;
	}

	public void setIsReadOnly(Boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	@Override
	public String toString() {
		return "AttachmentInfo [attachmentId=" + attachmentId + ", displayName=" + displayName + ", createdName="
				+ createdName + ", createdTime=" + createdTime + ", isReadOnly=" + isReadOnly + "]";
	}

	/**
	 * Runs one query for the links plus one per link, through the id constructor, which throws
	 * IllegalArgumentException if a linked attachment record is missing.
	 */
	public static List<AttachmentDTO> getAttachmentInfoList(EntityDTO record, FieldFormat fFormat, Integer entityFieldId) {
		List<AttachmentDTO> attachmentInfoList = new ArrayList<AttachmentDTO>();
		String eaQuery = null;
		// Variables in the lookup query are resolved against the record, so a custom field format
		// can list attachments linked to other entities.
		if (fFormat != null && !CommonUtils.isEmpty(fFormat.getLookupQuery())) {
			eaQuery = JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record);
		} else {
			eaQuery = EntityAttachment.getEntityAttachmentQuery(record.getEntityTypeId(), record.getKeyValue(), entityFieldId, null);
		}

		List<EntityDTO> entityAttachmentList = QueryUtils.select()
				.from(EntityNameConstants.ENTITYATTACHMENT)
				.where(eaQuery)
				.getRecordList();

		for (EntityDTO entityAttachment : entityAttachmentList) {
			Integer entityTypeId = entityAttachment.getAsInteger("entityTypeId");
			Integer entityId = entityAttachment.getAsInteger("entityId");
			AttachmentDTO attachmentInfo = new AttachmentDTO(entityAttachment.getAsInteger(Attachment.ATTACHMENT_ID));
			// Example: for a record of type 5 with key 10, a link with entityTypeId 5 and entityId
			// 12 is read-only; only a link matching both values is editable.
			attachmentInfo.setIsReadOnly(!CommonUtils.isSame(entityTypeId, record.getEntityTypeId())
					|| !CommonUtils.isSame(entityId, record.getKeyValue()));

			attachmentInfoList.add(attachmentInfo);
		}

		return attachmentInfoList;
	}

	/**
	 * Uses the same selection and read-only rule as getAttachmentInfoList, but builds AttachDTO
	 * objects that carry the raw creator id and timestamp instead of a resolved name and a string.
	 */
	public static List<AttachDTO> getAttachDTOList(EntityDTO record, FieldFormat fFormat, Integer entityFieldId) {
		List<AttachDTO> attachmentInfoList = new ArrayList<AttachDTO>();
		String eaQuery = null;
		if (fFormat != null && !CommonUtils.isEmpty(fFormat.getLookupQuery())) {
			eaQuery = JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record);
		} else {
			eaQuery = EntityAttachment.getEntityAttachmentQuery(record.getEntityTypeId(), record.getKeyValue(), entityFieldId, null);
		}
		List<EntityDTO> entityAttachmentList = QueryUtils.select()
				.from(EntityNameConstants.ENTITYATTACHMENT)
				.where(eaQuery)
				.getRecordList();

		for (EntityDTO entityAttachment : entityAttachmentList) {
			Integer entityTypeId = entityAttachment.getAsInteger("entityTypeId");
			Integer entityId = entityAttachment.getAsInteger("entityId");
			Attachment attachment = new Attachment(entityAttachment.getAsInteger(Attachment.ATTACHMENT_ID));
			AttachDTO attachDTO = new AttachDTO(attachment.getAttachmentId(), attachment.getDisplayName(), attachment.getCreatedById(), attachment.getCreatedTime());
			attachDTO.setIsReadOnly(!CommonUtils.isSame(entityTypeId, record.getEntityTypeId())
					|| !CommonUtils.isSame(entityId, record.getKeyValue()));

			attachmentInfoList.add(attachDTO);
		}

		return attachmentInfoList;
	}

	/**
	 * Converts attachments that are already loaded, without querying links, so every result keeps
	 * isReadOnly false.
	 */
	public static List<AttachmentDTO> getAttachmentInfoList(List<Attachment> attachmentList) {
		List<AttachmentDTO> aInfoList = new ArrayList<AttachmentDTO>();
		for (Attachment attachment : attachmentList) {
			aInfoList.add(new AttachmentDTO(attachment));
		}

		return aInfoList;
	}

}

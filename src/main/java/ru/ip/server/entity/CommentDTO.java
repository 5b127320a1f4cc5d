/*
 * Display view of one comment record, with the author's name and avatar and an editable flag
 * worked out for the current user. The static getCommentDTOList overloads build a where-clause,
 * either from a field format's lookup query or from an entity type and id. They then turn every
 * matching Comment record into a CommentDTO.
 */
package ru.ip.server.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class CommentDTO {
	private Integer commentId;
	private Integer createdById; // ID
	private String createdByName; // Что показываем
	private Integer avatarId; // Аватар
	private Timestamp createdTime;
	private String comment;
	private Integer parentCommentId;
	private Boolean isEditable;

	public CommentDTO(EntityDTO commentDTO) {
		setContents(commentDTO);
	}

	private void setContents(EntityDTO commentDTO) {
		this.commentId = commentDTO.getKeyValue();
		this.comment = commentDTO.getAsString("comment");
		this.createdById = commentDTO.getAsInteger("createdById");
		this.createdTime = commentDTO.getAsTimestamp("createdTime");
		this.parentCommentId = commentDTO.getAsInteger("parentCommentId");
		// The comment is editable only when the current context user wrote it, so a current user
		// must be set in the context.
		this.isEditable = CommonUtils.isSame(ContextUtils.getCurrentUser().getUserId(), this.createdById);

		// The author's name and avatar stay null when no user is found for createdById.
		User user = UserUtils.getUser(createdById);
		if (user != null) {
			this.createdByName = user.getFullName();
			this.avatarId = user.getAvatarId();
		}

	}

	public Integer getCommentId() {
		return commentId;
	}

	public Integer getCreatedById() {
		return createdById;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public Timestamp getCreatedTime() {
		return createdTime;
	}

	public String getComment() {
		return comment;
	}

	public Integer getParentCommentId() {
		return parentCommentId;
	}

	public Integer getAvatarId() {
		return avatarId;
	}

	public Boolean getIsEditable() {
		return isEditable;
	}

	/**
	 * Selects only active comments of one entity; type 3 and id 42 give 'isActive=1 and
	 * entityTypeId=3 AND entityId=42'. The values are appended directly into the string.
	 */
	public static String getCommentQuery(Integer entityTypeId, Integer entityId) {
		StringBuilder sb = new StringBuilder();
		sb.append("isActive=1 and ");
		sb.append("entityTypeId").append("=").append(entityTypeId)
		.append(" AND ")
		.append("entityId").append("=").append(entityId);

		return sb.toString();
	}

	public static List<CommentDTO> getCommentDTOList(EntityDTO record, FieldFormat fFormat) {
		String commentQuery = null;
		// fFormat is used without a null check, so callers must pass one; an empty lookup query
		// falls back to the default clause.
		if (!CommonUtils.isEmpty(fFormat.getLookupQuery())) {
			commentQuery = JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record);
		} else {
			commentQuery = getCommentQuery(record.getEntityTypeId(), record.getKeyValue());
		}

		return getCommentDTOList(commentQuery);

	}

	public static List<CommentDTO> getCommentDTOList(Integer entityTypeId, Integer entityId) {
		return getCommentDTOList(getCommentQuery(entityTypeId, entityId));

	}

	/**
	 * Runs the clause unchanged against the Comment entity; each constructor call for a returned
	 * row also looks up the author's user record.
	 */
	public static List<CommentDTO> getCommentDTOList(String commentsQuery){
		List<CommentDTO> commentInfoList = new ArrayList<CommentDTO>();
		List<EntityDTO> commentList = QueryUtils.select()
				.from("Comment")
				.where(commentsQuery)
				.getRecordList();

		for (EntityDTO commentDTO : commentList) {
			commentInfoList.add(new CommentDTO(commentDTO));
		}

		return commentInfoList;
	}

}

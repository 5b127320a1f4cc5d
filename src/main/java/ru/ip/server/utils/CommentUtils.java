/*
 * Creates, replies to and edits comment records attached to another record, which is identified by
 * an entity type id and an entity id. createComment and replyComment check that the text is
 * present, copy the caller's fields into a new comment EntityDTO, set the target, parent and
 * context workspace, then insert it. Every addComment overload builds a DTO and hands it to
 * addComment(EntityDTO), which silently skips incomplete input, rewrites the text through
 * enrichComment and takes the workspace from the entity description. changeComment reuses
 * enrichComment, so edited texts get the same link handling as new ones.
 */
package ru.ip.server.utils;

import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;

/**
 * Вспомогательные методы для комментариев
 *
 */
public class CommentUtils {
    /**
     * Only static helpers are offered, so instances are not allowed.
     */
    private CommentUtils() {
    }

    public static final String COMMENT_FIELD_REQUIRED = "Please provide 'comment' field";

    /**
     * Column names of the comment entity; entityTypeId and entityId together point at the record
     * being commented on.
     */
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String ENTITY_ID_FIELD = "entityId";
    public static final String COMMENT_FIELD = "comment";
    public static final String TYPE_FIELD = "type";
    public static final String SUBTYPE_FIELD = "subType";
    public static final String SUBJECT_FIELD = "subject";
    public static final String PARENT_COMMENT_ID = "parentCommentId";

    /**
     * The caller's fields are copied first, so the target type, id and workspace set afterwards
     * overwrite any keys of the same name. Unlike addComment, the text is not enriched with links
     * here.
     */
    public static EntityDTO createComment(Integer entityTypeId, Integer id, Map<String, Object> commentFields) {
        ValidationUtils.validateNotEmpty(commentFields.get(COMMENT_FIELD), COMMENT_FIELD_REQUIRED);

        EntityDTO commentDTO = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        commentDTO.setAll(commentFields);

        commentDTO.set(ENTITY_TYPE_ID_FIELD, entityTypeId);
        commentDTO.set(ENTITY_ID_FIELD, id);
        commentDTO.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        commentDTO.doInsert();
        return commentDTO;
    }

    /**
     * Ответить на комментарий по ИД
     */
    public static EntityDTO replyComment(Integer parentCommentId, Map<String, Object> commentFields) {
        ValidationUtils.validateNotEmpty(commentFields.get(COMMENT_FIELD), COMMENT_FIELD_REQUIRED);
        // The lookup result is not checked here; a missing parent is rejected by the EntityDTO
        // overload.
        EntityDTO parentComment = QueryUtils.getRecordById(EntityNameConstants.COMMENT_NAME, parentCommentId);

        return replyComment(parentComment, commentFields);
    }

    /**
     * Ответить на комментарий по ключу
     */
    public static EntityDTO replyComment(String parentCommentSn, Map<String, Object> commentFields) {
        ValidationUtils.validateNotEmpty(commentFields.get(COMMENT_FIELD), COMMENT_FIELD_REQUIRED);
        // Same as the id variant, but the parent is found by its short name.
        EntityDTO parentComment = QueryUtils.getRecordByShortName(EntityNameConstants.COMMENT_NAME, parentCommentSn);

        return replyComment(parentComment, commentFields);
    }


    /**
     * Ответить на комментарий (собственно создать дочерний)
     */
    public static EntityDTO replyComment(EntityDTO parentComment, Map<String, Object> commentFields) {
        // A missing parent stops the reply with a ValidationException before any field is copied.
        if (CommonUtils.isEmpty(parentComment))
            throw new ValidationException("Comment with id=" + parentComment + " not found");

        ValidationUtils.validateNotEmpty(commentFields.get(COMMENT_FIELD), COMMENT_FIELD_REQUIRED);

        EntityDTO replyComment = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        replyComment.setAll(commentFields);
        // The reply inherits the parent's target record, so a whole thread stays attached to one
        // record, and parentCommentId links the reply to its parent.
        replyComment.set(ENTITY_TYPE_ID_FIELD, parentComment.getAsInteger(ENTITY_TYPE_ID_FIELD));
        replyComment.set(ENTITY_ID_FIELD, parentComment.getAsInteger(ENTITY_ID_FIELD));
        replyComment.set(PARENT_COMMENT_ID, parentComment.getId());
        replyComment.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        replyComment.doInsert();
        return replyComment;
    }

    /**
     * Добавление комментария
     */
    public static void addComment(Integer entityTypeId, Integer entityId, String comment) {
        // Delegates with a null parent, which makes this a top-level comment.
        addComment(entityTypeId, entityId, comment, null);
    }

    /**
     * No text validation happens here; an empty comment is silently dropped later by
     * addComment(EntityDTO).
     */
    public static void addComment(Integer entityTypeId, Integer entityId, Map<String, Object> commentFields) {
        EntityDTO commentDTO = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        for (Map.Entry<String, Object> commentField : commentFields.entrySet()) {
            commentDTO.set(commentField.getKey(), commentField.getValue());
        }
        commentDTO.set(ENTITY_TYPE_ID_FIELD, entityTypeId);
        commentDTO.set(ENTITY_ID_FIELD, entityId);
        addComment(commentDTO);
    }

    /**
     * Добавление комментария
     */
    public static void addComment(Integer entityTypeId, Integer entityId, String comment, Integer parentCommentId) {
        EntityDTO commentDTO = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        commentDTO.set(ENTITY_TYPE_ID_FIELD, entityTypeId);
        commentDTO.set(ENTITY_ID_FIELD, entityId);
        commentDTO.set(COMMENT_FIELD, comment);
        commentDTO.set(PARENT_COMMENT_ID, parentCommentId);
        addComment(commentDTO);
    }

    public static void addComment(Integer entityTypeId, Integer entityId, String comment, String commentType, String commentSubtype) {
        EntityDTO commentDTO = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        commentDTO.set(ENTITY_TYPE_ID_FIELD, entityTypeId);
        commentDTO.set(ENTITY_ID_FIELD, entityId);
        commentDTO.set(COMMENT_FIELD, comment);
        commentDTO.set(TYPE_FIELD, commentType);
        commentDTO.set(SUBTYPE_FIELD, commentSubtype);
        addComment(commentDTO);
    }

    /**
     * Добавление комментария
     */
    public static void addComment(EntityDTO commentDTO) {
        // Only DTOs for the comment table are processed; any other DTO returns without an insert.
        if (!EntityNameConstants.COMMENT_NAME.equalsIgnoreCase(commentDTO.getTableName())) {
            return;
        }

        Integer entityTypeId = commentDTO.getAsInteger(ENTITY_TYPE_ID_FIELD);
        Integer entityId = commentDTO.getAsInteger(ENTITY_ID_FIELD);
        String commentText = commentDTO.getAsString(COMMENT_FIELD);
        // Incomplete input is ignored rather than rejected, so the caller gets no signal that
        // nothing was inserted.
        if (entityTypeId == null || entityId == null || CommonUtils.isEmpty(commentText))
            return;

        // The description of the commented entity type supplies the key field used to resolve hash
        // tags and the workspace of the new comment.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);

        //Заменим хэш-теги на гиперссылки
        commentDTO.set(COMMENT_FIELD, enrichComment(eDescription, commentText));

        // When a subtype is set, the already enriched text is prefixed with the type and the
        // display value of the subtype. For example, type "Call" gives "Call: " + subtype display
        // + "<br>Комментарий:<br>" + text.
        if (!commentDTO.isFieldEmpty(SUBTYPE_FIELD)) {
            String newComment = commentDTO.getAsString(TYPE_FIELD) + ": " + FieldFormatUtils.getDisplayValue("e2022beb-fdec-2f0a-4ca7-9c3f4a38802f", commentDTO.getAsString("subtype")) + "<br>Комментарий:<br>" + commentDTO.getAsString(COMMENT_FIELD);
            commentDTO.set(COMMENT_FIELD, newComment);
        }

        // The workspace comes from the entity description, not from the request context that
        // createComment uses.
        commentDTO.set("workspaceId", eDescription.getWorkspaceId());
        commentDTO.doInsert();
    }

    /**
     * Изменение существующего комментария
     */
    public static EntityDTO changeComment(Integer commentId, String comment) {
        // Returns null instead of throwing when the comment does not exist.
        EntityDTO commentDTO = QueryUtils.getRecordById(EntityNameConstants.COMMENT_NAME, commentId);
        if (commentDTO == null)
            return null;

        Integer entityTypeId = commentDTO.getAsInteger(ENTITY_TYPE_ID_FIELD);
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        // The new text fully replaces the old one and is enriched using the entity type stored on
        // the comment itself.
        commentDTO.set(COMMENT_FIELD, enrichComment(eDescription, comment));
        commentDTO.doUpdate();

        return commentDTO;
    }

    /**
     * Добавим к тексту комментария гиперссылки
     */
    public static String enrichComment(EntityDescription eDescription, String comment) {
        // A hash tag becomes a link only if it is an integer and matches the key field of an
        // existing record of this entity type; other tags stay plain text.
        List<String> hashTags = HashTagUtils.getHashTags(comment);
        for (String tag : hashTags) {
            //Хэш-тег записи может быть только целочисленным
            if (CastUtils.isInteger(tag)) {
                Integer keyId = CastUtils.getIntegerValue(tag);
                if (QueryUtils.isExist(eDescription.getEntityTypeId(), SQLUtils.equal(eDescription.getKeyEntityField(), keyId))) {
                    //Заменим хэш-тег на гиперссылку
                    String hashTag = HashTagUtils.makeHashTag(tag);
                    String urlHtml = HtmlUtils.makeHyperLink(UrlUtils.getShortUrlToRecord(eDescription.getEntityTypeId(), keyId), hashTag);
                    // Only occurrences preceded by a space are replaced, so a tag at the very
                    // start of the text is not turned into a link. For tag 42 with an existing
                    // record, " " plus the tag text from makeHashTag becomes " " plus a link to
                    // that record.
                    comment = CommonUtils.replaceIfNotNull(comment, " " + hashTag, " " + urlHtml);
                }
            }
        }
        //Если в комментарии нет гиперссылок, то сделаем все ссылки кликабельными
        if (!comment.contains(" href=")) {
            List<String> urls = UrlUtils.getUrls(comment);
            for (String url : urls) {
                // Each URL found is replaced by a link whose text is the URL itself.
                comment = CommonUtils.replaceIfNotNull(comment, url, HtmlUtils.makeHyperLink(url, url));
            }
        }

        return comment;
    }
}

/*
 * Exposes POST endpoints under /v2/comments that list the comments attached to a parent record's
 * field, create a comment, change a comment's text, and reply to an existing comment. Every
 * handler checks its input by throwing IllegalArgumentException inside one try block, and the
 * catch logs the exception and turns it into an error response through toErrorResponse from
 * ApiV2RestController. Successful calls go through toSuccessResponse. Listing builds a SimpleQuery
 * over the comment entity. Creating and replying hand persistence to CommentUtils.addComment,
 * while editing loads the record and calls doUpdate. The class has no fields, so requests share no
 * state.
 */
package ru.ip.server.rest.v2;

import static ru.ip.server.javainterpreter.JavaInterpreter.resolveQueryVars;
import static ru.ip.server.rest.v2.Client2ServerConverter.toEntityDTO;
import static ru.ip.server.utils.CastUtils.getIntegerValue;
import static ru.ip.server.utils.CastUtils.getLongValue;
import static ru.ip.server.utils.CastUtils.getStringValue;
import static ru.ip.server.utils.CommonUtils.isEmpty;
import static ru.ip.server.utils.CommonUtils.toSystemCaseMap;
import static ru.ip.server.utils.ExceptionUtils.printStackTrace;
import static ru.ip.server.utils.QueryUtils.getRecordById;
import static ru.ip.server.utils.QueryUtils.select;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.SingleRecordRequest;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CommentUtils;

@Path("/v2/comments/")
public class CommentRestController implements ApiV2RestController {

    @POST
    @GZIP
    @NoCache
    @Path("/get/{fieldName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComments(@PathParam("fieldName") String fieldName, DisplayDataRequest request) {
        try {
            // The parent table comes from the request body and the field name from the path; a
            // field unknown to that table throws, and the caller gets an error response.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(request.getParentTableName());
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
            // The client's field values are turned into an EntityDTO so that lookup-query
            // variables can be resolved against them and the parent id can be read.
            EntityDTO parentRecord = toEntityDTO(entityDescription, request.getParentFields());

            FieldFormat fieldFormat = entityField.getFieldFormat();

            // Each returned comment row carries only these seven columns.
            SimpleQuery query = select(Arrays.asList("commentId", "createdTime", "createdById", "avatar_file", "parentCommentId", "subject", "comment"))
                    .from(EntityNameConstants.COMMENT_NAME);

            // A lookup query defined on the field's format takes precedence and has its variables
            // filled from the parent record. Without one, the query keeps active comments that
            // match the parent's entity type and id.
            if (fieldFormat.getLookupQuery() != null) {
                query.where(resolveQueryVars(fieldFormat.getLookupQuery(), parentRecord));
            } else if (parentRecord.getId() != null) {
                query
                        .where("isActive=1 and entityTypeId=:etypeid and entityId=:eid")
                        .bind("etypeid", entityDescription.getEntityTypeId())
                        .bind("eid", parentRecord.getId());
            } else {
                // A parent with no id has no stored comments, so an always-false condition returns
                // an empty list instead of an unfiltered one.
                query.where("0=1");
            }

            List<EntityDTO> commentList = query.getRecordList(QueryType.DEFAULT_DISPLAY);

            ListRecordResponse listRecordResponse = new ListRecordResponse();
            // Each record is flattened to its field list, and the total comes from a separate
            // count on the same query, converted to a long.
            listRecordResponse.setContents(commentList.stream().map(EntityDTO::getFieldList).collect(Collectors.toList()));
            listRecordResponse.setTotal(getLongValue(query.getCount()));
            return toSuccessResponse(listRecordResponse);
        } catch (Exception e) {
            printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    @POST
    @GZIP
    @NoCache
    @Path("/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addComment(SingleRecordRequest request) {
        try {
            // Creation needs a non-empty field map, and it must name the entity the comment
            // belongs to.
            if (isEmpty(request.getFields())) {
                throw new IllegalArgumentException("fields can't be null");
            }
            // Keys are normalised by toSystemCaseMap before they are read under the lowercase
            // names entitytypeid and entityid.
            Map<String, Object> commentFields = toSystemCaseMap(request.getFields());
            final Integer entityTypeId = getIntegerValue(commentFields.get("entitytypeid"));
            final Integer entityId = getIntegerValue(commentFields.get("entityid"));
            if (entityTypeId == null || entityId == null) {
                throw new IllegalArgumentException("entitytypeid and entityid can't be null");
            }
            // The whole normalised map goes along, so any other supplied fields reach CommentUtils
            // as sent.
            CommentUtils.addComment(entityTypeId, entityId, commentFields);
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Edits the text of the comment whose id is in the path; the text is the only field changed.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/update/{commentId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addComment(@PathParam("commentId") Integer commentId, SingleRecordRequest request) {
        try {
            if (commentId == null) {
                throw new IllegalArgumentException("please provide commentId to update /comments/update/<commentId>");
            }
            if (isEmpty(request.getFields())) {
                throw new IllegalArgumentException("fields can't be null");
            }
            // The text is read from the raw request map without case normalisation, so the key
            // must be exactly "comment".
            final String newComment = getStringValue(request.getFields().get("comment"));
            if (isEmpty(newComment)) {
                throw new IllegalArgumentException("please provide new comment");
            }
            // The record is loaded first so that an unknown id yields a clear error instead of an
            // update that touches nothing.
            EntityDTO commentDTO = select().from(EntityNameConstants.COMMENT_NAME).whereId(commentId).getRecord();
            if (isEmpty(commentDTO)) {
                throw new IllegalArgumentException("comment record with commentId=" + commentId + " not found");
            }

            commentDTO.set("comment", newComment);
            commentDTO.doUpdate();
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Adds a reply under the comment whose id is in the path.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/reply/{commentId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response reply(@PathParam("commentId") Integer commentId, SingleRecordRequest request) {
        try {
            if (commentId == null) {
                throw new IllegalArgumentException("please provide commentId to reply /comments/reply/<commentId>");
            }
            if (isEmpty(request.getFields())) {
                throw new IllegalArgumentException("fields can't be null");
            }
            // The parent comment must exist because the reply takes its entity type and entity id
            // from it.
            EntityDTO parentComment = getRecordById(EntityNameConstants.COMMENT_NAME, commentId);
            if (isEmpty(parentComment)) {
                throw new IllegalArgumentException("Comment with id=" + commentId + " not found.");
            }

            Map<String, Object> commentFields = toSystemCaseMap(request.getFields());
            String replyComment = getStringValue(commentFields.get("comment"));
            if (isEmpty(replyComment)) {
                throw new IllegalArgumentException("comment field can't be null. fields.comment");
            }
            // The client never supplies entitytypeid or entityid for a reply, so it always
            // attaches to the same record as its parent, and commentId is passed on as the last
            // argument.
            CommentUtils.addComment(parentComment.getAsInteger("entitytypeid"),
                    parentComment.getAsInteger("entityid"), replyComment, commentId);
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            printStackTrace(e);
            return toErrorResponse(e);
        }
    }

}

/*
 * Links and unlinks an attachment on a multi-attachment field of a record through two POST
 * endpoints. Both endpoints parse the same JSON body into an EntityAttachmentDTO with
 * map2EntityAttachment, call EntityAttachment, and reply with {"result": ...}. Validation failures
 * throw IllegalArgumentException, which toErrorResponse turns into a 400 response. Other failures
 * go through the same error mapping.
 */
package ru.ip.server.rest.v2;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityAttachmentDTO;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

@Path("/v2/attachments")
public class AttachmentController implements ApiV2RestController {

    @Path("/add_multiple_item")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addEntityAttachment(Map<String, Object> paramMap) {
        try {
            EntityAttachmentDTO entityAttachmentDTO = map2EntityAttachment(paramMap);
            // If this returns without an exception, the reply is always "OK".
            EntityAttachment.addAttachment(entityAttachmentDTO.getEntityTypeId(), entityAttachmentDTO.getEntityId(),
                entityAttachmentDTO.getEntityFieldId(), entityAttachmentDTO.getAttachmentId());
            SingleObjectResponse response = new SingleObjectResponse();
            response.setContents(Collections.singletonMap("result", "OK"));
            return toSuccessResponse(response);
        } catch (Exception exception) {
            return toErrorResponse(exception);
        }
    }

    @Path("/remove_multiple_item")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeEntityAttachment(Map<String, Object> paramMap) {
        try {
            EntityAttachmentDTO entityAttachmentDTO = map2EntityAttachment(paramMap);
            Boolean result = EntityAttachment.removeAttachment(entityAttachmentDTO.getEntityTypeId(), entityAttachmentDTO.getEntityId(),
                entityAttachmentDTO.getEntityFieldId(), entityAttachmentDTO.getAttachmentId());
            // A false result is reported as "ITEM_NOT_FOUND" in a successful 200 response, not as
            // an error status.
            String strResult = result ? "OK" : "ITEM_NOT_FOUND";

            SingleObjectResponse response = new SingleObjectResponse();
            response.setContents(Collections.singletonMap("result", strResult));
            return toSuccessResponse(response);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Builds the DTO from a body such as
     * {"tableName":"t","entityId":456,"attachId":789,"fieldName":"f"}. An empty or null body is
     * rejected before any lookup.
     */
    private EntityAttachmentDTO map2EntityAttachment(Map<String, Object> paramMap) {
        if (CommonUtils.isEmpty(paramMap)) throw new IllegalArgumentException("Request body is empty. Please provide entityTypeId, entityId, fieldName, attachId fields. " +
            "Example: {\"entityTypeId\":123, \"entityId\":456, \"attachId\":789, \"fieldName\":\"multipleAttachFieldName\"}");
        // The keys are converted to system case, so each lookup below also converts its key name.
        // This makes the matching independent of how the client cased the keys.
        paramMap = CommonUtils.toSystemCaseMap(paramMap);

        Integer entityTypeId = CastUtils.getIntegerValue(paramMap.get(CommonUtils.toSystemCase("entityTypeId")));
        String tableName = CastUtils.getStringValue(paramMap.get(CommonUtils.toSystemCase("tableName")));
        Integer entityId = CastUtils.getIntegerValue(paramMap.get(CommonUtils.toSystemCase("entityId")));
        Integer attachId = CastUtils.getIntegerValue(paramMap.get(CommonUtils.toSystemCase("attachId")));
        String fieldName = CastUtils.getStringValue(paramMap.get(CommonUtils.toSystemCase("fieldName")));

        EntityDescription entityDescription;
        // entityTypeId wins over tableName when both are given. The request is rejected only when
        // neither is present.
        if (entityTypeId != null) {
            entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        } else if (CommonUtils.isEmpty(tableName)) throw new IllegalArgumentException("please provide entityTypeId or tableName field");
        else {
            entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        }

        if (entityId == null) throw new IllegalArgumentException("entityId field can't be null");
        if (fieldName == null) throw new IllegalArgumentException("fieldName field can't be null");
        if (attachId == null) throw new IllegalArgumentException("attachId field can't be null");

        // Throws when the entity has no field with this name.
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);

        // The entity type id is taken from the resolved field, not directly from the request
        // value.
        return new EntityAttachmentDTO(entityField.getEntityTypeId(), entityId, entityField.getEntityFieldId(), attachId);
    }

}

/*
 * Links stored attachments to fields of entity records and reads them back. Uploads go through
 * AttachmentService to get an attachment id. The id overload then writes one ENTITYATTACHMENT row
 * per type, entity, field and attachment, and skips duplicates using the same filter that
 * removeAttachment uses to find a row. Reads select ATTACHMENT records through a subselect on the
 * link table or through a field format's lookup query, and wrap each record as an Attachment.
 */
package ru.ip.server.entity;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityAttachment {

    private static final Log log = Log.getLogger(EntityAttachment.class.getName());

    private EntityAttachment() {
    }

    /**
     * Resolves the table name or id, and the field name, to numeric ids through the cached entity
     * description, then delegates to the upload overload.
     */
    public static void addAttachment(String tableName, Integer entityId, String fieldName, String fileName, byte[] data) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(tableName);
        addAttachment(entityDescription.getEntityTypeId(), entityId, entityDescription.getEntityField(fieldName).getEntityFieldId(), fileName, data);
    }

    public static void addAttachment(Integer entityTypeId, Integer entityId, Integer fieldId, String fileName, byte[] data) {
        AttachmentService attachmentService = new AttachmentService();
        Integer attachmentId = attachmentService.registerAttachment(new AttachmentFile(fileName, data));

        addAttachment(entityTypeId, entityId, fieldId, attachmentId);
    }

    public static void addAttachment(Integer entityTypeId, Integer entityId, Integer fieldId, Integer attachmentId) {

        // A null fieldId or attachmentId drops that condition from the filter, so the duplicate
        // check then matches any active link of that entity.
        if (!QueryUtils.isExist(EntityNameConstants.ENTITYATTACHMENT, getEntityAttachmentQuery(entityTypeId, entityId, fieldId, attachmentId))) {

            EntityDTO entityAttachment = new EntityDTO(EntityNameConstants.ENTITYATTACHMENT);
            entityAttachment.set("ENTITYTYPEID", entityTypeId);
            entityAttachment.set("ENTITYID", entityId);
            entityAttachment.set("ATTACHMENTID", attachmentId);
            entityAttachment.set("ENTITYFIELDID", fieldId);
            // New links start active, which the ISACTIVE=1 and is_active=1 conditions in the
            // filters below require.
            entityAttachment.set("ISACTIVE", Boolean.valueOf(true));
            entityAttachment.doInsert();
        } else {
            log.warn("Attachment with Id=" + attachmentId + " has already related with field " + fieldId + " of entityTypeId " + entityTypeId + " with entityId=" + entityId);
        }
    }

    public static Boolean removeAttachment(Integer entityTypeId, Integer entityId, Integer fieldId, Integer attachmentId) {

        // Only active links match. The matched row is removed with doDelete rather than flagged
        // inactive, and a miss logs and returns false.
        EntityDTO entityAttachment = QueryUtils.select().from(EntityNameConstants.ENTITYATTACHMENT).where(getEntityAttachmentQuery(entityTypeId, entityId, fieldId, attachmentId)).getRecord();

        if (entityAttachment != null) {
            entityAttachment.doDelete();
            return true;
        }

        log.warn("EntityAttachment for entityTypeId=" + entityTypeId + ", entityId=" + entityId + ", fieldId=" + fieldId + ", attachmentId=" + attachmentId + " NOT found.");
        return false;
    }

    public static List<Attachment> getAttachmentList(Integer entityTypeId, Integer entityId, Integer fieldId) {

        // Both ids are required. Without either, an empty mutable list comes back and no query
        // runs.
        if ((entityTypeId != null) && (entityId != null)) {
            return getAttachmentListByQuery(getEntityAttachmentQuery(entityTypeId, entityId, fieldId));
        }

        return new ArrayList<>();
    }

    public static List<Attachment> getAttachmentList(EntityDTO entityDTO, FieldFormat fFormat, Integer fieldId) {

        // Without a lookup query, the entity's own type id and key value locate the links. With
        // one, its variables are resolved against a ServerDTO built from the record and used
        // directly as the ATTACHMENT filter, so fieldId plays no part on that path.
        if (fFormat == null || CommonUtils.isEmpty(fFormat.getLookupQuery())) {
            return getAttachmentList(entityDTO.getEntityTypeId(), entityDTO.getKeyValue(), fieldId);
        }

        ServerDTO serverDTO = new ServerDTO(entityDTO);

        return getAttachmentListByQuery(JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), serverDTO));
    }

    public static List<Attachment> getAttachmentListByQuery(String query) {

        List<Attachment> attachmentList = new ArrayList<>();

        // Each matching ATTACHMENT record becomes one Attachment in result order, and no match
        // gives an empty list.
        List<EntityDTO> attachmentDTOList = QueryUtils.select().from(EntityNameConstants.ATTACHMENT).where(query).getRecordList();

        for (EntityDTO attachmentDTO : attachmentDTOList) {
            attachmentList.add(new Attachment(attachmentDTO));
        }

        return attachmentList;
    }

    /**
     * For 5, 42, 7, 100 this gives ISACTIVE=1 AND ENTITYTYPEID=5 AND ENTITYID=42 AND
     * ENTITYFIELDID=7 AND ATTACHMENTID=100. A null fieldId or attachmentId leaves that condition
     * out.
     */
    public static String getEntityAttachmentQuery(Integer entityTypeId, Integer entityId, Integer fieldId, Integer attachmentId) {
        StringBuilder sb = new StringBuilder("ISACTIVE=1");
        sb.append(" AND ENTITYTYPEID=").append(entityTypeId);
        sb.append(" AND ENTITYID=").append(entityId);
        if (fieldId != null) {
            sb.append(" AND ENTITYFIELDID=").append(fieldId);
        }
        if (attachmentId != null) {
            sb.append(" AND ATTACHMENTID=").append(attachmentId);
        }

        return sb.toString();
    }

    public static String getEntityAttachmentIdQuery(Integer entityTypeId, Integer entityId, Integer fieldId) {
        // Raw SQL on the link table's column names that returns the attachment ids of active
        // links. Each argument is appended as text, so a null appears as the word null.
        return "select ipea.attachment_id from ipentityattachment ipea where ipea.is_active=1 and ipea.entity_type_id=" + entityTypeId + " and ipea.entity_id=" + entityId + " and ipea.entity_field_id=" + fieldId;
    }

    /**
     * Wraps the subselect as attachmentId in (...), a filter for getAttachmentListByQuery over
     * ATTACHMENT records.
     */
    public static String getEntityAttachmentQuery(Integer entityTypeId, Integer entityId, Integer fieldId) {
        return "attachmentId in (" + getEntityAttachmentIdQuery(entityTypeId, entityId, fieldId) + ")";
    }
}

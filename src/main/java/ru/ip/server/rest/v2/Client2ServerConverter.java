/*
 * Turns client-sent field maps into EntityDTOs for the server. The id and short-name variants load
 * the existing record, restricted by the entity's access query. They fail if it is missing or
 * hidden, then overlay the client fields through applyFields. The two-argument variant chooses
 * between loading and creating based on whether the key field is present. Each path that overlays
 * fields on a typed record does so through applyFields. That method skips linked and calculated
 * fields and keeps names the entity does not define.
 */
package ru.ip.server.rest.v2;

import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class Client2ServerConverter {

    private Client2ServerConverter() {
    }

    public static EntityDTO toEntityDTO(EntityDescription entityDescription, Map<String, Object> fields, Integer recordId) {
        // An id in the body must agree with the explicit id. For example, recordId 5 with a body
        // key of 7 fails, while a body without the key passes.
        if (recordId == null) throw new IllegalArgumentException("recordId can't be null");
        Integer fieldsRecordId = CastUtils.getIntegerValue(fields.get(entityDescription.getKeyFieldName()));
        if (fieldsRecordId != null && !recordId.equals(fieldsRecordId)) {
            throw new IllegalArgumentException("request shortNames mismatch: id=" + recordId
                + ", fields." + entityDescription.getKeyFieldName() + "=" + fieldsRecordId);
        }
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
        // The access restriction is added to the query, so a record the user may not see is
        // reported as not found rather than returned.
        EntityDTO entityDTO = QueryUtils.select().from(entityDescription).whereId(recordId)
            .andWhere(entityAccess.getRestrictQuery())
            .skipLinkedFields(true).getRecord();

        // A null or empty result becomes a localized "record not found" validation error that
        // names the id and the entity.
        if (entityDTO == null || entityDTO.isEmpty())
            throw new LocalizedValidationException("Common.recordNotFoundInTable", recordId,
                LocalizationService.getInstance().getLocalizedName(entityDescription));

        applyFields(entityDescription, fields, entityDTO);
        return entityDTO;
    }

    public static EntityDTO toEntityDTO(EntityDescription entityDescription, Map<String, Object> fields, String shortName) {
        if (shortName == null) throw new IllegalArgumentException("shortName can't be null");
        // Short-name lookup works only for entities that define the short-name field; otherwise
        // the request is rejected.
        if (!entityDescription.hasField(FieldNameConstants.SHORT_NAME)) {
            throw new IllegalArgumentException("shortName field not defined for tableName " + entityDescription.getSignature());
        }
        String fShortName = CastUtils.getStringValue(fields.get(FieldNameConstants.SHORT_NAME));
        if (fShortName != null && !shortName.equals(fShortName)) {
            throw new IllegalArgumentException("request shortNames mismatch: sn=" + shortName
                + ", fields.shortName=" + fShortName);
        }
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
        // Same access-restricted lookup as the id variant, but without skipLinkedFields.
        EntityDTO entityDTO = QueryUtils.select().from(entityDescription).whereShortName(shortName)
            .andWhere(entityAccess.getRestrictQuery()).getRecord();

        if (entityDTO == null || entityDTO.isEmpty())
            throw new LocalizedValidationException("Common.recordNotFoundInTable", shortName,
                LocalizationService.getInstance().getLocalizedName(entityDescription));

        applyFields(entityDescription, fields, entityDTO);
        return entityDTO;
    }

    /**
     * Mutates oldRecord in place. A known field is set only if it is neither linked nor
     * calculated, so client values for those are dropped. An unknown name is stored under its raw
     * key.
     */
    public static void applyFields(EntityDescription entityDescription, Map<String, Object> fields, EntityDTO oldRecord) {
        fields.forEach((f, v) -> {
            EntityField entityField = entityDescription.getEntityField(f);
            if (entityField != null && !entityField.isLinkedField() && !entityField.isCalculatedField()) {
                oldRecord.set(entityField, v);
            } else if (entityField == null) {
                oldRecord.set(f, v);
            }
        });
    }

    public static EntityDTO toEntityDTO(EntityDescription entityDescription, Map<String, Object> fields) {
        // Keys are normalized first, so the key-field lookup and the later field matching use
        // system-case names.
        fields = CommonUtils.toSystemCaseMap(fields);
        Integer recordId = CastUtils.getIntegerValue(fields.get(entityDescription.getKeyFieldName()));
        if (recordId != null) {
            return toEntityDTO(entityDescription, fields, recordId);
        }
        // When there is no key value, a new entity is built from the map, and the same fields are
        // then applied again through applyFields.
        EntityDTO newEntity = new EntityDTO(entityDescription, fields);
        applyFields(entityDescription, fields, newEntity);
        return newEntity;
    }

    /**
     * Builds an untyped DTO, copying every entry after case normalization with no field checks.
     */
    public static EntityDTO toEntityDTO(Map<String, Object> fields) {
        fields = CommonUtils.toSystemCaseMap(fields);
        EntityDTO entityDTO = new EntityDTO();
        fields.forEach(entityDTO::set);
        return entityDTO;
    }

    public static String getStoredValue(String defaultDisplayValue) {
        // A null or empty input returns null. Input without the "$>$>$" marker, such as "abc", is
        // returned unchanged.
        if (defaultDisplayValue == null || defaultDisplayValue.isEmpty())
            return null;
        else if (!defaultDisplayValue.contains("$>$>$")) {
            return defaultDisplayValue;
        } else {
            // Otherwise the input is split on Constants.DISPLAY_SPLIT_CHAR and only the first part
            // is kept as the stored value.
            String[] valueParts = defaultDisplayValue.split(Constants.DISPLAY_SPLIT_CHAR);
            return valueParts[0];
        }
    }
}

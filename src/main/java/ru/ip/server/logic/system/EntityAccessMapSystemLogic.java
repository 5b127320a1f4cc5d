/*
 * Validates EntityAccessMap records before they are inserted or updated, and also offers two
 * lookups that other code can call. Both save hooks go through validateEntityAccessMapSetup, which
 * chooses a check from the access object type held in entityName. Calculated types need either a
 * Java calculation script or an integer lookup field. USER and ACCESS_GROUP entries must point at
 * an existing object and are stored by short name only. A failed check throws ValidationException
 * or LocalizedValidationException, which stops the save; when a short name is filled in from an
 * id, an INFO message is added instead.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessCalculationType;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Системная логика для таблицы EntityAccessMap
 */
@SystemTableName(name = "entityaccessmap")
public class EntityAccessMapSystemLogic implements SystemLogicInterface {
    /**
     * Format used to reject a FIELD-type access field, where %s receives the field name; it is
     * raised both when the type is not INTEGER and when the lookup table is not one of the allowed
     * ones.
     */
    public static final String ACCESS_FIELD_NAME_VALIDATION_MESSAGE = "Field %s must have INTEGER type and references to USER or WORKSPACE_USER table.";

    /**
     * Column names of the EntityAccessMap record; entityId and entitySN both identify a concrete
     * user or group, and only entitySN survives a successful save.
     */
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String ENTITY_NAME_FIELD = "entityName";
    public static final String ENTITY_ID_FIELD = "entityId";
    public static final String ENTITY_SN_FIELD = "entitySN";

    public static final String CAN_SELECT_FIELD = "canSelect";
    public static final String CAN_SELECT_CONDITION_FIELD = "canSelectCondition";
    public static final String CAN_CREATE_FIELD = "canCreate";
    public static final String CAN_CREATE_CONDITION_FIELD = "canCreateCondition";
    public static final String CAN_UPDATE_FIELD = "canUpdate";
    public static final String CAN_UPDATE_CONDITION_FIELD = "canUpdateCondition";
    public static final String CAN_DELETE_FIELD = "canDelete";
    public static final String CAN_DELETE_CONDITION_FIELD = "canDeleteCondition";
    public static final String CAN_CANCEL_FIELD = "canCancel";
    public static final String CAN_CANCEL_CONDITION_FIELD = "canCancelCondition";
    public static final String ACCESS_CALCULATION_FIELD = "accessCalculation";
    public static final String CALCULATION_TYPE_FIELD = "calculationType";
    public static final String FIELD_NAME_FIELD = "fieldName";


    @Override
    public void beforeInsert(EntityDTO entityRecord) {
        validateEntityAccessMapSetup(entityRecord);
    }

    @Override
    public void afterInsert(EntityDTO entityRecord) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
        // Updates run exactly the insert validation and never look at oldRecord, so every save
        // re-checks the whole setup.
        beforeInsert(entityRecord);
    }

    @Override
    public void afterUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
    }

    /**
     * For CALCULATED_USER and CALCULATED_ACCESS_GROUP, the check depends on calculationType, and a
     * missing type counts as CODE. USER and ACCESS_GROUP are checked against their target table,
     * and any other type is saved without checks.
     */
    private static void validateEntityAccessMapSetup(EntityDTO entityRecord) {
        AccessObjectType accessObjectType = AccessObjectType.fromString(entityRecord.getAsString(ENTITY_NAME_FIELD));
        if (accessObjectType.equals(AccessObjectType.CALCULATED_USER) || accessObjectType.equals(AccessObjectType.CALCULATED_ACCESS_GROUP)) {
            AccessCalculationType calculationType = AccessCalculationType.fromString(entityRecord.getAsString(CALCULATION_TYPE_FIELD));
            if (calculationType == null || AccessCalculationType.CODE.equals(calculationType)) {
                validateEntityAccessCalculation(entityRecord.getId(), entityRecord.getAsString(ACCESS_CALCULATION_FIELD));
            } else if(AccessCalculationType.FIELD.equals(calculationType)) {
                validateEntityAccessFieldName(entityRecord);
            }
        } else if (accessObjectType.equals(AccessObjectType.USER) || accessObjectType.equals(AccessObjectType.ACCESS_GROUP)) {
            validateEntityAccessEntity(entityRecord, accessObjectType);
        }
    }

    /**
     * A FIELD calculation names a field of the map's entity type; that field must exist
     * (getEntityFieldOrThrowException fails otherwise), be INTEGER and be a lookup into USER,
     * workspace_user or AccessGroup.
     */
    private static void validateEntityAccessFieldName(EntityDTO entityRecord) {
        String accessFieldName = entityRecord.getAsString(FIELD_NAME_FIELD);
        if (accessFieldName == null) {
            throw new ValidationException("Please provide FieldName for calculationType FIELD");
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityRecord.getAsInteger(ENTITY_TYPE_ID_FIELD));
        EntityField accessField = entityDescription.getEntityFieldOrThrowException(accessFieldName);
        if (!SystemDataType.INTEGER.equals(accessField.getSystemDataType())) {
            throw new ValidationException(String.format(ACCESS_FIELD_NAME_VALIDATION_MESSAGE, accessFieldName));
        }
        // Both the allowed names and the field's lookup entity pass through
        // CommonUtils.toSystemCase, so the two sides are compared in the same normalized form.
        List<String> allowedTableNames = Stream.of("USER", "workspace_user", "AccessGroup")
                .map(CommonUtils::toSystemCase).collect(Collectors.toList());
        String lookupTableName = accessField.getFieldFormat().getLookupEntity();
        if (!allowedTableNames.contains(CommonUtils.toSystemCase(lookupTableName))) {
            throw new ValidationException(String.format(ACCESS_FIELD_NAME_VALIDATION_MESSAGE, accessFieldName));
        }
    }

    /**
     * Keys for the localized messages that validateEntityAccessEntity raises or shows; each is
     * sent with the access object type and, where relevant, the id or short name that was looked
     * up.
     */
    public static final class LocalizationKeys {
        public static final String NO_ENTITY_OBJECT = "EntityAccessMapSystemLogic.NO_ENTITY_OBJECT";
        public static final String NO_ENTITY_OBJECT_BY_KEY_VALUE = "EntityAccessMapSystemLogic.NO_ENTITY_OBJECT_BY_KEY_VALUE";
        public static final String RECALCULATED_OBJECT_KEY_MESSAGE = "EntityAccessMapSystemLogic.RECALCULATED_OBJECT_KEY_MESSAGE";
    }

    /**
     * A CODE calculation must be non-empty text; it is then passed to JavaCodeValidator as a
     * script returning void that takes EntityDTO record, with the map's id passed along as codeId.
     */
    private static void validateEntityAccessCalculation(Integer codeId, String calculationScript) {
        if (calculationScript == null || calculationScript.isEmpty()) {
            throw new ValidationException("Please provide calculation");
        }
        JavaCodeValidator.validateCalculationScript(codeId, calculationScript, "void", "", "EntityDTO record");
    }

    /**
     * The target may be given by entityId, by entitySN or by both. If both are empty, the save
     * fails. With only an id, the record is loaded, its short name is copied into entitySN and an
     * INFO message reports it. A given short name must match a SHORT_NAME row, and when both are
     * given only the short name is checked. entityId is then cleared, so only the short name is
     * stored.
     */
    private static void validateEntityAccessEntity(EntityDTO accessRecord, AccessObjectType accessObjectType) {
        // Emptiness is read before entitySN may be filled from the id, so a short name taken from
        // the loaded record is not queried a second time.
        boolean entitySnIsEmpty = Boolean.TRUE.equals(accessRecord.isFieldEmpty(ENTITY_SN_FIELD));
        boolean entityIdIsEmpty = Boolean.TRUE.equals(accessRecord.isFieldEmpty(ENTITY_ID_FIELD));
        if (entityIdIsEmpty && entitySnIsEmpty) {
            throw new LocalizedValidationException(LocalizationKeys.NO_ENTITY_OBJECT, accessObjectType);
        } else if (!entityIdIsEmpty && entitySnIsEmpty) {
            EntityDTO accessObjectRecord = QueryUtils.getRecordById(accessObjectType.getName(), accessRecord.getAsInteger(ENTITY_ID_FIELD));
            if (CommonUtils.isEmpty(accessObjectRecord)) {
                throw new LocalizedValidationException(LocalizationKeys.NO_ENTITY_OBJECT_BY_KEY_VALUE, accessObjectType, accessRecord.getAsString(ENTITY_ID_FIELD));
            }
            accessRecord.set(ENTITY_SN_FIELD, accessObjectRecord.getShortName());
            String message = LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.RECALCULATED_OBJECT_KEY_MESSAGE,
                    accessObjectType, accessObjectRecord.getKeyValue(), accessObjectRecord.getShortName());
            ContextUtils.addMessage(message, MessageType.INFO);
        }
        // single quotes are doubled so the short name stays a plain SQL literal
        if (!entitySnIsEmpty && !QueryUtils.isExist(accessObjectType.getName(), FieldNameConstants.SHORT_NAME + " = '" + accessRecord.getAsString(ENTITY_SN_FIELD).replace("'", "''") + "'")) {
            throw new LocalizedValidationException(LocalizationKeys.NO_ENTITY_OBJECT_BY_KEY_VALUE, accessObjectType, accessRecord.getAsString(ENTITY_SN_FIELD));
        }
        accessRecord.set(ENTITY_ID_FIELD, null);
    }

    /**
     * Returns true when a map row already ties this entity type to this access object type and
     * short name; all three values are bound as parameters, and any count above zero counts as a
     * match.
     */
    public static boolean checkAccessMapExists(Integer entityTypeId, AccessObjectType accessObjectType, String accessObjectShortName) {
        return QueryUtils.select()
                .from(EntityNameConstants.ENTITYACCESSMAP)
                .where(EntityAccessMapSystemLogic.ENTITY_TYPE_ID_FIELD + "=:_et_id and " + EntityAccessMapSystemLogic.ENTITY_NAME_FIELD + "=:_obj_type and entitySn = :_obj_sn")
                .bind("_et_id", entityTypeId)
                .bind("_obj_type", accessObjectType.getName())
                .bind("_obj_sn", accessObjectShortName).getCount() > 0;
    }

    /**
     * For calculated types there is no concrete object, so the result is null. A value without
     * numeric content is returned as its string, e.g. "admin" gives "admin". Numeric content such
     * as 42 loads record 42 of the type's table and returns its short name, or throws
     * ValidationException naming the id if no row exists.
     */
    public static String getAccessObjectShortNameById(AccessObjectType accessObjectType, Object accessObjectIdOrShortName) {
        if (AccessObjectType.CALCULATED_ACCESS_GROUP.equals(accessObjectType) || AccessObjectType.CALCULATED_USER.equals(accessObjectType)) {
            return null;
        }
        if(!CastUtils.isNumberContent(accessObjectIdOrShortName)){
            return CastUtils.getStringValue(accessObjectIdOrShortName);
        }
        return Optional.ofNullable(QueryUtils.getRecordById(accessObjectType.getName(), CastUtils.getIntegerValue(accessObjectIdOrShortName)))
                .map(EntityDTO::getShortName)
                .orElseThrow(() -> new ValidationException(accessObjectType + " with id=" + accessObjectIdOrShortName + " not found"));
    }
}

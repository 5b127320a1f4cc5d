/*
 * Checks whether a record that is about to be deleted, or has just been deleted, is still
 * referenced by other records, and reacts according to the delete strategy set on its entity
 * description. validateDeletingByEntityTypeStrategy is the entry point: it looks up the strategy
 * and calls its validateDeleting with the event type. STRICT and NOT_STRICT share one three-query
 * search. It finds autocomplete field formats that point at this table's key or single unique
 * fields, then active plain entity fields using those formats, then records whose field holds the
 * deleted record's value. STRICT turns any hits into an exception, while NOT_STRICT turns them
 * into a warning.
 */
package ru.ip.server.logic.delete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Delete strategy constants.
 */
public enum DeleteStrategy {
    /**
     * Performs no check for any event type, so deletes under this strategy are never checked for
     * references.
     */
    DO_NOTHING("do_nothing") {
        @Override
        void validateDeleting(Integer eventType, EntityDTO entityDTO) {
            //doing nothing
        }
    },
    /**
     * Acts only on the before-delete event and throws a LocalizedValidationException when any
     * coupled record exists, carrying the entity display name, table, key value and the joined
     * per-table list.
     */
    STRICT("strict") {
        @Override
        void validateDeleting(Integer eventType, EntityDTO entityDTO) {
            if (Boolean.FALSE.equals(eventType.equals(EventType.BEFORE_DELETE))) {
                return;
            }
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getTableName());
            List<RecordCoupledData> coupledData = findCoupledData(entityDescription, entityDTO);
            if (Boolean.FALSE.equals(coupledData.isEmpty())) {
                throw new LocalizedValidationException(LOCALIZED_VALIDATION_MESSAGE_CODE, entityDescription.getDisplayName(),
                        entityDTO.getTableName(), entityDTO.getKeyValue(), buildDataMessage(coupledData));
            }
        }
    },
    /**
     * Acts only on the after-delete event and never throws; found references become a warning
     * added to the context messages and written to the log, using the same message code and
     * arguments as STRICT.
     */
    NOT_STRICT("not_strict") {
        @Override
        void validateDeleting(Integer eventType, EntityDTO entityDTO) {
            if (Boolean.FALSE.equals(eventType.equals(EventType.AFTER_DELETE))) {
                return;
            }
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getTableName());
            List<RecordCoupledData> coupledData = findCoupledData(entityDescription, entityDTO);
            if (Boolean.FALSE.equals(coupledData.isEmpty())) {
                String localizedSystemMessage = LocalizationService.getInstance().getLocalizedSystemMessage(LOCALIZED_VALIDATION_MESSAGE_CODE, entityDescription.getDisplayName(),
                        entityDTO.getTableName(), entityDTO.getKeyValue(), buildDataMessage(coupledData));
                ContextUtils.addMessage(localizedSystemMessage, MessageType.WARNING);
                log.warn(localizedSystemMessage);
            }
        }
    };

    private static final Log log = Log.getLogger(DeleteStrategy.class.getName());

    /**
     * Message code shared by STRICT's exception and NOT_STRICT's warning, so both supply the same
     * four arguments in the same order.
     */
    private static final String LOCALIZED_VALIDATION_MESSAGE_CODE = "DeleteStrategy.validationMessage";

    /**
     * Names of the query bind parameters; WORKSPACE_BIND is used by both lookup queries.
     */
    private static final String WIDGET_TYPE_BIND = "widgetType";
    private static final String KEY_FIELDS_BIND = "keyFields";
    private static final String WORKSPACE_BIND = "workspace";
    private static final String FIELD_FORMATS_BIND = "fieldFormats";
    private static final String FIELD_VALUE_BIND = "fieldValue";

    /**
     * Lower-case key that fromString matches against, distinct from the enum constant name.
     */
    private final String name;

    DeleteStrategy(String name) {
        this.name = name;
    }

    /**
     * Method for add before delete logistic for strategy.
     *
     * @param eventType current event
     * @param entityDTO data for validate
     */
    abstract void validateDeleting(Integer eventType, EntityDTO entityDTO);

    /**
     * Method for validate data on record delete.
     *
     * @param eventType current event
     * @param entityDTO data for validate
     */
    public static void validateDeletingByEntityTypeStrategy(Integer eventType, EntityDTO entityDTO) {
        // A null or empty entity, a missing event type or a read-only entity skips all checks.
        if (CommonUtils.isEmpty(entityDTO)) {
            return;
        }
        if (CommonUtils.isEmpty(eventType)) {
            return;
        }
        if (entityDTO.isReadOnly()) {
            return;
        }
        // The strategy comes from the cached description of the entity's table, so each table can
        // use its own.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getTableName());
        entityDescription.getDeleteStrategy().validateDeleting(eventType, entityDTO);
    }

    /**
     * Matches the key case-insensitively, so "STRICT" and "strict" both give STRICT; a null or
     * unknown string gives an empty Optional.
     */
    public static Optional<DeleteStrategy> fromString(String string) {
        return Arrays.stream(DeleteStrategy.values())
                .filter(strategy -> strategy.name.equalsIgnoreCase(string))
                .findFirst();
    }

    private static List<RecordCoupledData> findCoupledData(EntityDescription entityDescription, EntityDTO entityDTO) {
        // 1. Find field format ids, that reference to entity description
        List<Integer> fieldFormatsIds = findCoupledFieldFormatsByEntityDescription(entityDescription);
        // 2. Find fields that reference to previously found field format ids
        List<Integer> fieldsIds = findCoupledFieldsByFieldFormats(fieldFormatsIds);
        // 3. Find record values for specific fields.
        return findAllCoupledRecordValuesByFields(fieldsIds, entityDTO);
    }

    private static List<Integer> findCoupledFieldFormatsByEntityDescription(EntityDescription entityDescription) {
        // Lookups may point at the key field or at any single-field unique constraint, so all of
        // these count as reference targets.
        List<String> keyFields = new ArrayList<>();
        keyFields.add(entityDescription.getKeyFieldName());
        keyFields.addAll(EntityConstraintUtils.getSingleUniqueFields(entityDescription.getTableName()));
        // Selects formats from the system workspace and the current one that look up this table,
        // whose widget type starts with autocomplete and whose lookup field is a target, so
        // "autocomplete_grid" matches but "soft_autocomplete" does not.
        return QueryUtils.select("fieldFormatId").from("FIELDFORMAT")
                .where(new StringBuilder(FieldNameConstants.WORKSPACE_ID)
                        .append(" in (")
                        .append(Constants.SYSTEM_WORKSPACE_ID)
                        .append(", :").append(WORKSPACE_BIND).append(")").toString())
                .andWhere("lookupEntity = '" + entityDescription.getTableName() + "'")
                .andWhere("widgetType like :" + WIDGET_TYPE_BIND)
                .andWhere("lookupField in (:" + KEY_FIELDS_BIND + ")")
                .bind(WORKSPACE_BIND, ContextUtils.getWorkspaceId())
                .bind(WIDGET_TYPE_BIND, "autocomplete%")
                .bind(KEY_FIELDS_BIND, keyFields)
                .getIntegerList();
    }

    /**
     * Keeps only active fields of active entity types, and skips fields with a calculation or link
     * definition.
     */
    private static List<Integer> findCoupledFieldsByFieldFormats(List<Integer> fieldFormatIds) {
        // Returning early avoids running a query with an empty in-list when no format references
        // the table.
        if (fieldFormatIds.isEmpty()) {
            return Collections.emptyList();
        }
        return QueryUtils.select("entityFieldId").from("ENTITYFIELD")
                .where(new StringBuilder(FieldNameConstants.WORKSPACE_ID)
                        .append(" in (")
                        .append(Constants.SYSTEM_WORKSPACE_ID)
                        .append(", :").append(WORKSPACE_BIND).append(")").toString())
                .andWhere("entityTypeId->" + FieldNameConstants.IS_ACTIVE + " = 1")
                .andWhere(FieldNameConstants.IS_ACTIVE + " = 1")
                .andWhere("calculationDefinition is null")
                .andWhere("linkDefinition is null")
                .andWhere("fieldFormatId in (:" + FIELD_FORMATS_BIND + ")")
                .bind(WORKSPACE_BIND, ContextUtils.getWorkspaceId())
                .bind(FIELD_FORMATS_BIND, fieldFormatIds)
                .getIntegerList();
    }

    /**
     * Runs one query per field and keeps only fields with at least one referencing record, in the
     * order of fieldIds.
     */
    private static List<RecordCoupledData> findAllCoupledRecordValuesByFields(List<Integer> fieldIds, EntityDTO entityDTO) {
        return fieldIds.stream()
                .map(fieldId -> getCoupledRecordByField(fieldId, entityDTO))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private static Optional<RecordCoupledData> getCoupledRecordByField(Integer fieldId, EntityDTO entityDTO) {
        // The field row comes from the cache by id, and its entityTypeId gives the description of
        // the table that holds the reference.
        EntityDTO field = CacheManager.getInstance().getEntityField(fieldId);
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(field.getAsInteger("entityTypeId"));
        // Query-sourced entity types are skipped and give no coupled data.
        if (entityDescription.isQuerySourceType()) {
            return Optional.empty();
        }
        EntityField entityField = entityDescription.getEntityField(field.getAsString("fieldName"));
        FieldFormat fieldFormat = entityField.getFieldFormat();

        // Calculated or linked fields are skipped again, this time by the cached field definition.
        if (entityField.isCalculatedField() || entityField.isLinkedField()) {
            return Optional.empty();
        }
        // Selects key values of records whose field equals the deleted record's value in the
        // format's lookup field; if the format looks up a unique code field, the deleted record's
        // code is bound, not its key.
        List<Integer> coupledRecordIds = QueryUtils.select(entityDescription.getKeyFieldName())
                .from(entityDescription)
                .where(entityField.getFieldName() + " = :" + FIELD_VALUE_BIND)
                .bind(FIELD_VALUE_BIND, entityDTO.get(fieldFormat.getLookupField()))
                .getIntegerList();
        // No matching records means this field contributes nothing.
        if (coupledRecordIds.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new RecordCoupledData(entityDescription.getTableName(), entityField.getFieldName(), coupledRecordIds));
    }

    /**
     * Each entry becomes its own localized line, and the lines are joined with a comma and a
     * newline.
     */
    private static String buildDataMessage(List<RecordCoupledData> coupledData) {
        return coupledData.stream()
                .map(RecordCoupledData::buildMessage)
                .collect(Collectors.joining(",\n"));
    }
}

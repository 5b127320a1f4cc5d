/*
 * Writes audit history rows for entity records. Creating or deleting a record adds one row against
 * the entity's key field, with a localized message. A deletion may add a second row that holds a
 * reconciliation query. An update adds one row for each audited field whose string value changed.
 * Each public entry point looks up the record's EntityDescription, its HistorySettings and the
 * history table's description through CacheManager, builds EntityDTO rows, and inserts them either
 * one at a time with DatabaseUtils.directInsert or in one batch. The process methods wrap the
 * writes in try blocks that log failures instead of rethrowing them.
 */
package ru.ip.server.logic.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.reconciliation.ReconciliationQueryService;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.HtmlUtils;

/**
 * История изменений записи
 *
 */
public class HistoryEngine {
    private static final Log log = Log.getLogger(HistoryEngine.class);

    // поле для сохранения запроса по которому удалились записи.
    public static final String DELETE_QUERY_FIELD_NAME = "deleted:query";
    /**
     * Column names for the readable old and new values. createHistoryRecord fills them with lookup
     * display text when the field has a lookup format, and with the raw value otherwise.
     */
    public static final String OLD_VALUE_TEXT_FIELD = "oldValueText";
    public static final String NEW_VALUE_TEXT_FIELD = "newValueText";

    // максимальный размер текста в полях для сохранения значений в журнале изменений
    // если текст длиннее то он "очишается" от изображений
    public static final Integer MAX_TEXT_SIZE = 2 * 1024 * 1024; // макс. размер текста 2 Mb

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private HistoryEngine() {}

    /**
     * Records an ADD event against the entity's key field: the old value is null and the new value
     * is the localized "record added" message. A null record is ignored silently.
     */
    public static void processCreateHistory(EntityDTO entityDTO) {
        if (entityDTO == null)
            return;

        // These three lookups run outside the try block, so an exception from them reaches the
        // caller.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        HistorySettings auditSettings = CacheManager.getInstance().getHistorySettings(entityDTO.getEntityTypeId());
        EntityDescription historyED = CacheManager.getInstance().getEntityDescription(auditSettings.getHistoryEntityTypeId());

        try {
            addHistory(historyED, HistoryEventType.ADD, entityDescription.getKeyEntityField(), entityDTO.getEntityTypeId(), entityDTO.getId(),
                    null, LocalizationService.getInstance().getLocalizedSystemMessage("HistoryEngine.recordAdded"));
        }catch (Exception e){
            log.error("Failed processCreateHistory: " + ExceptionUtils.getCauseMessage(e),e);
        }
    }

    /**
     * Records a DELETE event with the localized "record deleted" message as the old value and no
     * new value. If the entity type defines reconciliation fields, a second DELETE row follows.
     */
    public static void processDeleteHistory(EntityDTO entityDTO) {
        if (entityDTO == null)
            return;

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        HistorySettings auditSettings = CacheManager.getInstance().getHistorySettings(entityDTO.getEntityTypeId());
        EntityDescription historyED = CacheManager.getInstance().getEntityDescription(auditSettings.getHistoryEntityTypeId());

        try {
            addHistory(historyED, HistoryEventType.DELETE, entityDescription.getKeyEntityField(), entityDTO.getEntityTypeId(), entityDTO.getId(),
                    LocalizationService.getInstance().getLocalizedSystemMessage("HistoryEngine.recordDeleted"), null);

            // регистрация запроса удаления записей - если для таблицы указаны поля сверки "Поле сверки".
            registerDeleteEvent(historyED, entityDescription, entityDTO);

        }catch (Exception e){
            log.error("Failed processDeleteHistory: " + ExceptionUtils.getCauseMessage(e),e);
        }
    }
    /**
     * Builds the reconciliation query from the deleted record's field list and stores it as the
     * old value under the pseudo field DELETE_QUERY_FIELD_NAME. It goes through the string-name
     * overload of addHistory, so no field format lookup or image removal applies. Nothing is
     * written when there are no reconciliation fields.
     */
    private static void registerDeleteEvent(EntityDescription historyED, EntityDescription entityDescription, EntityDTO entityDTO) {
        ReconciliationQueryService reconciliationQueryService = new ReconciliationQueryService(entityDescription);
        if (!CommonUtils.isEmpty(reconciliationQueryService.getReconciliationFields())) {
            String query = reconciliationQueryService.getReconciliationQueryQuery(entityDTO.getFieldList());
            addHistory(historyED, HistoryEventType.DELETE, DELETE_QUERY_FIELD_NAME, entityDTO.getEntityTypeId(), entityDTO.getId(), query, null);
        }
    }

    /**
     * Compares the string forms of the two records, but only for fields listed in
     * HistorySettings.getAuditFields. It writes one UPDATE row per difference. Example: audited
     * fields name and status, name changes from "A" to "B" and status is unchanged, giving one row
     * with oldValue "A" and newValue "B" for name. Returns early when either record is null or
     * auditing is off.
     */
    public static void processUpdateHistory(EntityDTO oldrecord, EntityDTO entityDTO) {
        try {
            if (entityDTO == null || oldrecord == null)
                return;

            HistorySettings auditSettings = CacheManager.getInstance().getHistorySettings(entityDTO.getEntityTypeId());
            if (!auditSettings.getIsAuditOn())
                return;

            EntityDescription historyED = CacheManager.getInstance().getEntityDescription(auditSettings.getHistoryEntityTypeId());
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
            Integer entityTypeId  = entityDTO.getEntityTypeId();
            // The entity id here is taken from the key value, while the create and delete paths
            // use getId.
            Integer entityId = entityDTO.getKeyValue();

            List<EntityDTO> historyRecords = new ArrayList<>();

            for (String fieldName : auditSettings.getAuditFields()) {
                String oldStrVal = oldrecord.getAsString(fieldName);
                String newStrVal = entityDTO.getAsString(fieldName);
                if (!CommonUtils.isSame(newStrVal, oldStrVal)) {
                    // The audited name is resolved to its EntityField, so the row gets the field
                    // id and its format can be checked.
                    historyRecords.add(HistoryEngine.createHistoryRecord(historyED, HistoryEventType.UPDATE, entityDescription.getEntityField(fieldName), entityTypeId, entityId, oldStrVal, newStrVal));
                }
            }
            // All changed fields go in one batch insert; when nothing changed, the list passed is
            // empty.
            DBFactory.getInstance().getCompositeTableDAO().batchInsert(historyED, historyRecords);

        }catch (Exception e){
            log.error("Failed processUpdateHistory: " + ExceptionUtils.getCauseMessage(e),e);
        }
    }

    /**
     * Builds one history row without saving it. Returns null when the description, type id, entity
     * id or field is missing, or when both values are null. A value longer than MAX_TEXT_SIZE
     * first goes through HtmlUtils.removeImages.
     */
    private static EntityDTO createHistoryRecord(final EntityDescription historyDescription,
                                             HistoryEventType eventType,
                                             final EntityField eField,
                                             Integer entityTypeId,
                                             Integer entityId,
                                             String oldValue,
                                             String newValue) {

        if (historyDescription == null ||
                (oldValue == null && newValue == null) ||
                entityTypeId == null ||
                entityId == null ||
                eField == null)
            return null;

        // если текст длиннее то он "очишается" от изображений
        if (CommonUtils.size(oldValue) > MAX_TEXT_SIZE) {
            oldValue = HtmlUtils.removeImages(oldValue);
        }
        if (CommonUtils.size(newValue) > MAX_TEXT_SIZE) {
            newValue = HtmlUtils.removeImages(newValue);
        }

        SystemDataType eFieldSdp = eField.getSystemDataType();

        EntityDTO history = new EntityDTO(historyDescription);
        history.set("entityTypeId", entityTypeId);
        history.set("entityId", entityId);
        history.set("fieldName", eField.getFieldName());
        history.set("entityFieldId", eField.getEntityFieldId());
        history.set("eventType", eventType.getName());


        // Only INTEGER and STRING fields are checked for a lookup format. Example: a lookup list
        // maps "1" to "Open" and "2" to "Closed"; with old value "1" and new value "2", the row
        // gets oldValue "1", oldValueText "Open", newValue "2" and newValueText "Closed".
        if (eFieldSdp == SystemDataType.INTEGER || eFieldSdp == SystemDataType.STRING) {
            FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());
            if (fFormat.isLookupEntityPattern() || fFormat.isLookupList()) {
                // Получим значения если есть список с текстовыми значениями для кодов
                Map<String, String> displayValues = fFormat.getLookupDisplayMap(Stream.of(oldValue, newValue).filter(Objects::nonNull).collect(Collectors.toList()));

                // Null values are filtered out before the lookup, so the map is built for one or
                // two codes. A code absent from the map leaves its text column null.
                history.set("oldValue", oldValue);
                history.set("newValue", newValue);
                if (oldValue != null)
                    history.set(OLD_VALUE_TEXT_FIELD, displayValues.get(oldValue));

                if (newValue != null)
                    history.set(NEW_VALUE_TEXT_FIELD, displayValues.get(newValue));

            } else {
                // Without a lookup format, only the text columns are filled with the raw values;
                // oldValue and newValue stay unset.
                history.set(OLD_VALUE_TEXT_FIELD, oldValue);
                history.set(NEW_VALUE_TEXT_FIELD, newValue);
            }
        } else {
            history.set(OLD_VALUE_TEXT_FIELD, oldValue);
            history.set(NEW_VALUE_TEXT_FIELD, newValue);
        }
        return history;
    }
    /**
     * Repeats createHistoryRecord's guard, then inserts the single row at once. Insert failures
     * are printed through ExceptionUtils.printStackTrace and not rethrown.
     */
    public static void addHistory(final EntityDescription historyDescription,
                                  HistoryEventType eventType,
                                  final EntityField eField,
                                  Integer entityTypeId,
                                  Integer entityId,
                                  String oldValue,
                                  String newValue) {

        if (historyDescription == null ||
                (oldValue == null && newValue == null) ||
                entityTypeId == null ||
                entityId == null ||
                eField == null)
            return;

        EntityDTO history = createHistoryRecord(historyDescription, eventType, eField, entityTypeId, entityId, oldValue,newValue);
        if (CommonUtils.isEmpty(history))
            return;

        try {
            DatabaseUtils.directInsert(history);
        } catch (Exception e) {
           ExceptionUtils.printStackTrace(e);
        }
    }
    /**
     * Variant for names that are not real fields, such as DELETE_QUERY_FIELD_NAME. It sets no
     * entityFieldId, resolves no lookup text and removes no images, so both values go straight
     * into the text columns.
     */
    public static void addHistory(final EntityDescription historyDescription,
                                  HistoryEventType eventType,
                                  String fieldName,
                                  Integer entityTypeId,
                                  Integer entityId,
                                  String oldValue,
                                  String newValue) {

        if (historyDescription == null ||
                (oldValue == null && newValue == null) ||
                entityTypeId == null ||
                entityId == null ||
                fieldName == null)
            return;

        EntityDTO history = new EntityDTO(historyDescription);
        history.set("entityTypeId", entityTypeId);
        history.set("entityId", entityId);
        history.set("fieldName", fieldName);
        history.set("eventType", eventType.getName());

        history.set(OLD_VALUE_TEXT_FIELD, oldValue);
        history.set(NEW_VALUE_TEXT_FIELD, newValue);

        try {
            DatabaseUtils.directInsert(history);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
        }
    }
    /**
     * Запись события в журнал
     */
    public static void addHistoryEvent(Integer entityTypeId, Integer entityId, String eventName) {
        // Any exception from the settings lookup or the insert propagates to the caller. The event
        // name goes into both newValue and newValueText, with no field name or event type set.
        HistorySettings auditSettings = CacheManager.getInstance().getHistorySettings(entityTypeId);
        if (!auditSettings.getIsAuditOn())
            return;

        EntityDTO history = new EntityDTO(auditSettings.getHistoryEntityTypeId());
        history.set("entityTypeId", entityTypeId);
        history.set("entityId", entityId);
        history.set("newValue", eventName);
        history.set(NEW_VALUE_TEXT_FIELD, eventName);
        DatabaseUtils.directInsert(history);
    }
}

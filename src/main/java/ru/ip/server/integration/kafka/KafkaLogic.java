/*
 * Queues data for Kafka when an entity record is saved, changed or deleted, but only when Kafka
 * mode is on and the record's workspace has Kafka settings for its table.
 * createDataToSendFromKafka picks the payload shape from the action. Inserts, deletes and updates
 * that change who receives the record get a full record; other updates get a delta. The result
 * goes to DataForKafka with the original action. isSubscribersChanged and isFieldValueChanged
 * decide the update case by comparing the subscriber fields of the new and old state.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.SystemProperties;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaLinkedDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.utils.CommonUtils;

public class KafkaLogic {

    private static final String EMPTY_RECORD_ERROR_MESSAGE =
            "Передана пустая запись для участий в логике создания данных для Kafka";

    private KafkaLogic() {}

    /**
     * entityDTO holds the new state and oldEntityDTO the prior one. For DELETE the payload is
     * built from oldEntityDTO, yet entityDTO must still be non-empty: it is validated first and
     * supplies the entity type used for every lookup.
     */
    public static void createDataToSendFromKafka(EntityDTO entityDTO, EntityDTO oldEntityDTO, KafkaEntityRecordAction action) {
        if (!SystemProperties.isKafkaModeOn()) {
            return;
        }

        // An empty record throws ServerException before any cache lookup takes place.
        validateRecord(entityDTO);
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        WorkspaceKafkaSettings workspaceKafkaSettings = WorkspaceKafkaSettingsCache.getInstance().get(entityDescription.getWorkspaceId());
        KafkaSettings kafkaDataSettings = workspaceKafkaSettings.getKafkaSettings(entityDescription.getTableName());
        // A table without settings in the workspace creates nothing.
        if (kafkaDataSettings.isEmpty()) {
            return;
        }

        KafkaDTO kafkaDTO;
        // An update that moves the record to a different set of recipients is sent as a full
        // record, while the action passed on stays UPDATE.
        if (KafkaEntityRecordAction.INSERT.equals(action) ||
                (KafkaEntityRecordAction.UPDATE.equals(action) && isSubscribersChanged(kafkaDataSettings, entityDescription, entityDTO, oldEntityDTO))) {
            kafkaDTO = KafkaDTOFactory.createFullRecord(entityDTO);
            DataForKafka.createDataForKafkaRecord(entityDescription, kafkaDTO, action);
            return;
        }

        if (KafkaEntityRecordAction.UPDATE.equals(action)) {
            kafkaDTO = KafkaDTOFactory.createDeltaRecord(entityDTO, oldEntityDTO);
            DataForKafka.createDataForKafkaRecord(entityDescription, kafkaDTO, action);
            return;
        }

        // Any action other than INSERT, UPDATE or DELETE falls through and creates nothing.
        if (KafkaEntityRecordAction.DELETE.equals(action)) {
            kafkaDTO = KafkaDTOFactory.createFullRecord(oldEntityDTO);
            DataForKafka.createDataForKafkaRecord(entityDescription, kafkaDTO, action);
        }

    }

    /**
     * Linked-data settings always count as changed, so their updates always go out as full
     * records. Only the calculated consumer types name subscriber fields. Fixed user or
     * access-group consumers leave the list empty, so the method returns false for them.
     */
    private static boolean isSubscribersChanged(KafkaSettings kafkaSettings, EntityDescription entityDescription,
                                                EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        if (kafkaSettings instanceof KafkaLinkedDataSettings) {
            return true;
        }

        KafkaDataSettings kafkaDataSettings = (KafkaDataSettings) kafkaSettings;

        List<String> subscriberFields = new ArrayList<>();
        if (AccessObjectType.CALCULATED_USER.equals(kafkaDataSettings.getConsumerType())) {
            subscriberFields = kafkaDataSettings.getUserFieldNames();

        } else if (AccessObjectType.CALCULATED_ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            subscriberFields = kafkaDataSettings.getAccessGroupFieldNames();
        }

        if (CommonUtils.isEmpty(subscriberFields)) {
            return false;
        }

        // Stops at the first changed field. A name the entity description does not know is still
        // compared, using the string form of both values.
        for (String subscriberField : subscriberFields) {
            EntityField entityField = entityDescription.getEntityField(subscriberField);
            if (entityField != null) {
                if (isFieldValueChanged(entityField, entityDTO, oldEntityDTO)) {
                    return true;
                }
            } else {
                if (!CommonUtils.isSame(entityDTO.getAsString(subscriberField), oldEntityDTO.getAsString(subscriberField))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Array fields are compared as unordered collections, so [3, 7] against [7, 3] counts as
     * unchanged. Scalars are compared according to the field's system data type.
     */
    private static boolean isFieldValueChanged(EntityField entityField, EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        if (entityField.isArray()) {
            List<String> newValue = entityDTO.getStringArray(entityField.getFieldName());
            List<String> oldValue = oldEntityDTO.getStringArray(entityField.getFieldName());
            return !CommonUtils.compareCollectionsIgnoreOrder(oldValue, newValue);
        } else {
            return !CommonUtils.isSame(entityDTO.get(entityField.getFieldName()), oldEntityDTO.get(entityField.getFieldName()),
                    entityField.getSystemDataType());
        }
    }

    private static void validateRecord(EntityDTO dataDto) {
        if (CommonUtils.isEmpty(dataDto)) {
            throw new ServerException(EMPTY_RECORD_ERROR_MESSAGE);
        }
    }
}

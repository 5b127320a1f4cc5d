/*
 * Builds KafkaDTOs for three cases: a full record, a change between a new and an old record, and a
 * deletion. createDeltaRecord compares only fields present in the old record and outside
 * MANDATORY_FIELD_NAMES. It returns null when none of them differ, and
 * DataForKafka.createDataForKafkaRecord then inserts nothing. Otherwise the delta holds the
 * changed fields plus the mandatory fields and the key field, so each message still carries the
 * record's identity and last update.
 */
package ru.ip.server.integration.kafka;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class KafkaDTOFactory {

    /**
     * The names pass through toSystemCase so that contains() checks against field-list keys use
     * the same case conversion.
     */
    private static final List<String> MANDATORY_FIELD_NAMES = Collections.unmodifiableList(Stream.of(
            FieldNameConstants.SHORT_NAME,
            FieldNameConstants.UPDATED_BY_ID,
            FieldNameConstants.UPDATED_TIME)
            .map(CommonUtils::toSystemCase)
            .collect(Collectors.toList())
    );

    private KafkaDTOFactory() {};

    public static KafkaDTO createFullRecord(EntityDTO entityDTO) {
        return new KafkaDTO(entityDTO);
    }

    public static KafkaDTO createDeltaRecord(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());

        Map<String, Object> updatedFields = new HashMap<>();

        // Если запись не была изменена, то не идет на отправку в кафку
        entityDTO.getFieldList()
                .forEach((fieldName, fieldValue) -> {
                    // Fields missing from the old record are ignored, and a change only to short
                    // name, updated-by or updated-time never counts. For example, old {status:new}
                    // against new {status:done, notes:x} yields only status.
                    if (!MANDATORY_FIELD_NAMES.contains(fieldName) && oldEntityDTO.hasField(fieldName)) {
                        Object oldValue = oldEntityDTO.get(fieldName);

                        if (!CommonUtils.isSame(fieldValue, oldValue)) {
                            updatedFields.put(fieldName, fieldValue);
                        }
                    }
                });

        if (updatedFields.isEmpty()) {
            // Пустой лог никому не нужен
            return null;
        }

        // Дополняем обязательными полями
        MANDATORY_FIELD_NAMES.forEach(fieldName -> updatedFields.put(fieldName, entityDTO.get(fieldName)));
        // Stores the record id under the entity's key field name.
        updatedFields.put(entityDescription.getKeyFieldName(), entityDTO.getId());

        return new KafkaDTO(entityDescription, entityDTO.getId(), entityDTO.getUpdatedTime(), updatedFields);
    }

    public static KafkaDTO generateDeletedRecord(EntityDescription entityDescription, Integer recordId) {
        // A deletion carries an empty field map and the current time as its last update.
        return new KafkaDTO(entityDescription, recordId, new Timestamp(System.currentTimeMillis()), new HashMap<>());
    }
}

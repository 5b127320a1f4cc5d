/*
 * Builds KafkaMessage objects by turning a KafkaDTO into JSON through KafkaUtils and pairing it
 * with a tag for the record.
 */
package ru.ip.server.integration.kafka;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.KafkaUtils;

public class KafkaMessageFactory {

    private KafkaMessageFactory() {}

    /**
     * Always encodes every field under the INSERT action. The tag is the table name, a colon and
     * the id, so record 42 of table orders becomes "orders:42".
     */
    static KafkaMessage getFullDataMessage(EntityDTO entityDTO) {
        KafkaDTO kafkaDTO = KafkaDTOFactory.createFullRecord(entityDTO);
        String displayName = entityDTO.getTableName() + ":" + entityDTO.getId();
        String jsonData = KafkaUtils.generateDataToSend(kafkaDTO, KafkaEntityRecordAction.INSERT);
        return new KafkaMessage(displayName, jsonData);
    }

    /**
     * Needs only the entity type and the record id, because the deleted record is generated rather
     * than read. The tag comes from EntityDTO.getTag.
     */
    static KafkaMessage getDeletedMessage(EntityDescription entityDescription, Integer recordId) {
        KafkaDTO kafkaDTO = KafkaDTOFactory.generateDeletedRecord(entityDescription, recordId);
        String jsonData = KafkaUtils.generateDataToSend(kafkaDTO, KafkaEntityRecordAction.DELETE);
        String displayName = EntityDTO.getTag(entityDescription.getEntityTypeId(), recordId);
        return new KafkaMessage(displayName, jsonData);
    }
}

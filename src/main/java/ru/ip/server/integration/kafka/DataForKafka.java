/*
 * Reads and writes the dataforkafka table, which queues records for sending to Kafka.
 * createDataForKafkaRecord inserts one row describing a record change: its table, id, action,
 * workspace and the payload built by KafkaUtils. getRecordsToProcess reads back the active rows
 * for one workspace and table, in ascending dataforkafkaid order, so rows come back in
 * insertion-id order. The constants name the row's columns; the class has only static members and
 * a private constructor.
 */
package ru.ip.server.integration.kafka;

import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.KafkaUtils;
import ru.ip.server.utils.QueryUtils;

public class DataForKafka {

    public static final String RECORD_ID = "recordId";
    public static final String RECORD_TABLE = "recordTable";
    public static final String WORKSPACE_ID = "workspaceid";
    public static final String DATA_FIELD = "dataField";
    public static final String DISPLAY_NAME = FieldNameConstants.DISPLAY_NAME;
    public static final String DATA_ACTION_FIELD = "action";

    private DataForKafka() {}

    // Таблица с данными Full и Delta для отправки
    static List<EntityDTO> getRecordsToProcess(Integer workspaceId, String tableName) {

        // The workspace and table are bound as parameters rather than concatenated into the query.
        return QueryUtils.select()
                .from("dataforkafka")
                .where("workspaceid = :ws_id AND recordtable = :tab AND isactive = 1")
                .bind("ws_id", workspaceId)
                .bind("tab", tableName)
                .orderBy("dataforkafkaid")
                .getRecordList();
    }

    static void createDataForKafkaRecord(EntityDescription entityDescription, KafkaDTO kafkaDTO, KafkaEntityRecordAction action) {
        // Запись для воркера кафки на этот объект
        if (kafkaDTO == null) {
            // A null DTO inserts nothing; KafkaDTOFactory.createDeltaRecord returns null when no
            // tracked field changed.
            return;
        }
        String tableName = kafkaDTO.getTableName();
        Integer recordId = kafkaDTO.getId();

        EntityDTO dataToSend = new EntityDTO("dataforkafka");
        // Gives a readable label such as "orders:42".
        dataToSend.set(DISPLAY_NAME, tableName + ":" + recordId);
        // The workspace id comes from the entity description, not from the DTO.
        dataToSend.set(WORKSPACE_ID, entityDescription.getWorkspaceId());
        dataToSend.set(RECORD_TABLE, tableName);
        dataToSend.set(RECORD_ID, recordId);
        dataToSend.set(DATA_ACTION_FIELD, action.getString());
        dataToSend.set(DATA_FIELD, KafkaUtils.generateDataToSend(kafkaDTO, action));
        dataToSend.doInsert();
    }
}

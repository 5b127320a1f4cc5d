/*
 * Static helpers that queue record changes for Kafka and deliver messages to topics through an
 * HTTP service at a configured base URL. The record* methods pass an entity and an action to
 * KafkaLogic and only log failures, so a save that calls them never sees an exception. sendData,
 * sendInitialData and the two sendDelta* methods build a map from user id to topic short names
 * with getUsersTopics and run KafkaDataProcessor over (workspace, table) rows. The delta methods
 * run the processor twice, once per version, and pass both result maps to
 * sendDifferenceOfDataSets. That method formats JSON with generateDataToSend and posts it with
 * sendMessage.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.DataForKafka;
import ru.ip.server.integration.kafka.KafkaDTO;
import ru.ip.server.integration.kafka.KafkaDataProcessor;
import ru.ip.server.integration.kafka.KafkaDeltaDataProcessor;
import ru.ip.server.integration.kafka.KafkaEntityRecordAction;
import ru.ip.server.integration.kafka.KafkaLogic;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.http.HttpPostRequest;

public class KafkaUtils {
    private KafkaUtils() {}

    /**
     * JSON keys of a record message built by generateDataToSend; the finish message uses only the
     * action and time keys.
     */
    private static final String DATA_ACTION_FIELD = "action";
    private static final String DATA_TIME_FIELD = "time";
    private static final String DATA_TABLE_FIELD = "table";
    private static final String DATA_ID_FIELD = "id";
    private static final String DATA_FIELDS_FIELD = "fields";

    /**
     * Distinct workspace/table pairs that have active rows in the dataforkafka view, ordered by
     * workspace; only sendData reads it.
     */
    private static final String SEND_DATA_QUERY = "SELECT DISTINCT workspaceid, recordtable tablename FROM SYSTEM.v_dataforkafka WHERE isactive = 1 ORDER BY workspaceid";
    /**
     * Distinct workspace/table pairs from the active Kafka data settings; sendInitialData and
     * sendDeltaOfDataByGroupOfUser use it as their row list.
     */
    private static final String SEND_INITIAL_DATA_QUERY = "SELECT DISTINCT kafkasettings.workspaceid, kafkasettings.tablename FROM SYSTEM.v_kafkadatasettings AS kafkasettings WHERE kafkasettings.isactive = 1 ORDER BY workspaceid";
    private static final Log log = Log.getLogger(KafkaUtils.class);

    /**
     * Callers wrap the result in Boolean.TRUE.equals and return early when it is false.
     */
    public static boolean isKafkaModeOn() {
        return SystemProperties.isKafkaModeOn();
    }

    /**
     * Passes no previous version for an insert; any exception is logged with the record tag and
     * not rethrown.
     */
    public static void recordCreateDataForKafka(EntityDTO entityDTO) {
        try {
            KafkaLogic.createDataToSendFromKafka(entityDTO, null, KafkaEntityRecordAction.INSERT);
        } catch (Exception e) {
            log.error("Failed recordCreateDataForKafka recordTag = " + entityDTO.getTag(), e);
        }
    }

    public static void recordUpdateDataForKafka(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        try {
            KafkaLogic.createDataToSendFromKafka(entityDTO, oldEntityDTO, KafkaEntityRecordAction.UPDATE);
        } catch (Exception e) {
            log.error("Failed recordUpdateDataForKafka recordTag = " + entityDTO.getTag(), e);
        }
    }

    /**
     * The deleted record is passed as both the current and the previous version.
     */
    public static void recordDeleteDataForKafka(EntityDTO deletedEntityDTO) {
        try {
            KafkaLogic.createDataToSendFromKafka(deletedEntityDTO, deletedEntityDTO, KafkaEntityRecordAction.DELETE);
        } catch (Exception e) {
            log.error("Failed recordDeleteDataForKafka recordTag = " + deletedEntityDTO.getTag(), e);
        }
    }

    /**
     * Passes the same record as both current and previous version with UPDATE, so the record is
     * queued as updated without needing its earlier state.
     */
    public static void recordMarkDataForKafka(EntityDTO dataDto) {
        try {
            KafkaLogic.createDataToSendFromKafka(dataDto, dataDto, KafkaEntityRecordAction.UPDATE);
        } catch (Exception e) {
            log.error("Failed recordMarkDataForKafka recordTag = " + dataDto.getTag(), e);
        }
    }

    /**
     * Данный метод отправляет данные кафке
     */
    public static void sendData() {
        if (!Boolean.TRUE.equals(isKafkaModeOn())) {
            return;
        }
        try {
            // Each row carries workspaceid and tablename, which the processor uses as its unit of
            // work.
            List<EntityDTO> tables = QueryUtils.getRecordList(SEND_DATA_QUERY);
            if (tables.isEmpty()) {
                log.info("sendData: nothing to send.");
                return;
            }
            // Only active topics are grouped; a user with no active topic gets no key in the map.
            Map<Integer, List<String>> usersTopics = getUsersTopics(QueryUtils.getRecordList("kafkatopic", "isActive = 1"));
            KafkaDataProcessor kafkaDataProcessor = new KafkaDataProcessor(usersTopics, true, true);
            kafkaDataProcessor.processData(tables);
        } catch (Exception e) {
            log.error("Failed sendData: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Данный метод отправляет данные кафке
     */
    public static void sendDataNew() {
        // Unlike sendData, this makes no kafka-mode check; errors are only logged.
        try {
            KafkaDeltaDataProcessor kafkaDeltaDataProcessor = new KafkaDeltaDataProcessor();
            kafkaDeltaDataProcessor.sendData();
        } catch (Exception e) {
            log.error("Failed sendDataNew: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Данный метод отправляет все данные для создания или актуализации данных в кафке
     *
     * @param topicName имя топика
     */
    public static void sendInitialData(String topicName) {
        // An unknown short name logs a warning and sends nothing, with no exception.
        EntityDTO kafkaTopic = QueryUtils.select().from("kafkatopic").whereShortName(topicName).getRecord();
        if (kafkaTopic == null) {
            log.warn(String.format("sendInitialData: KafkaTopic %s not found", topicName));
            return;
        }
        sendInitialData(Collections.singletonList(kafkaTopic));
    }

    /**
     * Данный метод отправляет все данные для создания или актуализации данных в кафке
     *
     * @param kafkaTopicList массив сущностей топиков
     */
    public static void sendInitialData(List<EntityDTO> kafkaTopicList) {
        // Here the disabled state is shown to the user as a warning, not just skipped silently.
        if (!Boolean.TRUE.equals(isKafkaModeOn())) {
            ContextUtils.addMessage("Kafka integrations disabled", MessageType.WARNING);
            return;
        }
        if (CommonUtils.isEmpty(kafkaTopicList)) {
            return;
        }
        try {
            // Rows come from the settings view rather than from pending dataforkafka rows, so
            // every configured table is sent in full.
            List<EntityDTO> tables = QueryUtils.selectSql(SEND_INITIAL_DATA_QUERY).getRecordList();
            if (tables.isEmpty()) {
                return;
            }
            Map<Integer, List<String>> usersTopics = getUsersTopics(kafkaTopicList);
            KafkaDataProcessor kafkaDataProcessor = new KafkaDataProcessor(usersTopics, false, true);
            // Initial-data mode must be set before processData runs.
            kafkaDataProcessor.setInitialDataMode(true);
            kafkaDataProcessor.processData(tables);
            // Topics are flagged as no longer new and saved only after processing succeeds; an
            // exception skips this, so the flag stays set.
            kafkaTopicList.forEach(kafkaTopic -> kafkaTopic.set("isNew", false));
            BatchWriteUtils.updateRecords("kafkatopic", kafkaTopicList);
        } catch (Exception e) {
            log.error("Failed sendInitialData: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Данный метод отправляет дельту действий между сохраненной версией и переданной
     *
     * @param oldSettings предыдущее значение настроек
     * @param newSettings Текущее значение на форме
     */
    public static void sendDeltaOfDataBySettings(EntityDTO oldSettings, EntityDTO newSettings) {
        if (!Boolean.TRUE.equals(isKafkaModeOn())) {
            return;
        }
        try {
            List<EntityDTO> tables = new ArrayList<>();
            // The settings records themselves serve as the rows, since they carry workspaceid and
            // tablename. The old target is always included when it has a table.
            if (!oldSettings.isFieldEmpty("tablename")) {
                tables.add(oldSettings);
            }
            // The new target is added only when its workspace or table differs. For example, old
            // (1, "a") and new (1, "a") give one row, while new (2, "a") gives two rows.
            if (!newSettings.isFieldEmpty("tablename")) {
                boolean isSameWS = CommonUtils.isSame(oldSettings.get("workspaceid"), newSettings.get("workspaceid"));
                boolean isSameTab = CommonUtils.isSame(oldSettings.get("tablename"), newSettings.get("tablename"));
                if (!isSameWS || !isSameTab) {
                    tables.add(newSettings);
                }
            }
            if (tables.isEmpty()) {
                return;
            }
            Map<Integer, List<String>> usersTopics = getUsersTopics(QueryUtils.getRecordList("kafkatopic", "isActive = 1"));
            KafkaDataProcessor kafkaDataProcessor = new KafkaDataProcessor(usersTopics, false, false);
            // Both runs use the same processor and rows; only the rule changes, new first, then
            // old.
            kafkaDataProcessor.setSpecificRule(newSettings);
            Map<String, EntityDTO> newData = kafkaDataProcessor.processData(tables);
            kafkaDataProcessor.setSpecificRule(oldSettings);
            Map<String, EntityDTO> oldData = new HashMap<>();
            // If the old data set cannot be built, the user is warned and nothing is sent.
            try {
                oldData = kafkaDataProcessor.processData(tables);
            } catch (Exception exception) {
                log.error("Failed sendDeltaOfDataBySettings: " + ExceptionUtils.getCauseMessage(exception), exception);
                ContextUtils.addMessage("Т.к. при расчете данных, по версии настройки до записи, произошла ошибка, отправка измененных данных не была произведена", MessageType.WARNING);
                return;
            }
            // Keys present only in the old result become DELETE messages, and keys present only in
            // the new result become INSERT messages. Keys in both are not sent. Each count is
            // shown to the user when it is positive.
            int delta = sendDifferenceOfDataSets(oldData, newData, KafkaEntityRecordAction.DELETE, usersTopics);
            if (delta > 0) {
                ContextUtils.addMessage("Отправлено сообщений на удаление - " + delta);
            }
            delta = sendDifferenceOfDataSets(newData, oldData, KafkaEntityRecordAction.INSERT, usersTopics);
            if (delta > 0) {
                ContextUtils.addMessage("Отправлено сообщений на создание - " + delta);
            }
        } catch (Exception e) {
            log.error("Failed sendDeltaOfDataBySettings: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Данный метод отправляет дельту действий для настроек относящихся к переданной
     * связи группы с пользователем
     *
     * @param oldGroupOfUser Предыдущее значение
     * @param newGroupOfUser Текущее значение
     */
    public static void sendDeltaOfDataByGroupOfUser(EntityDTO oldGroupOfUser, EntityDTO newGroupOfUser) {
        if (!Boolean.TRUE.equals(isKafkaModeOn())) {
            return;
        }
        // When both versions exist and name the same user, the group's membership does not change,
        // so there is nothing to send.
        if (oldGroupOfUser != null && newGroupOfUser != null && CommonUtils.isSame(oldGroupOfUser.get("userid"), newGroupOfUser.get("userid"))) {
            return;
        }
        List<EntityDTO> tables = QueryUtils.selectSql(SEND_INITIAL_DATA_QUERY).getRecordList();
        if (tables.isEmpty()) {
            return;
        }
        Integer groupId = CommonUtils.nullSub(oldGroupOfUser, newGroupOfUser).getAsInteger("accessgroupid");
        // The group's current members give the new membership; a copy is adjusted below to rebuild
        // the membership as it was before the change.
        List<Integer> oldGroupUserIds = new ArrayList<>(AccessGroupUtils.getUserIds(groupId));
        List<Integer> newGroupUserIds = new ArrayList<>(oldGroupUserIds);
        List<Integer> userIds = new ArrayList<>();
        if (oldGroupOfUser != null) {
            // For example, members [5, 7], old user 3 and new user 7 give the old list [5, 3] and
            // the new list [5, 7].
            oldGroupUserIds.add(oldGroupOfUser.getAsInteger("userid"));
            userIds.add(oldGroupOfUser.getAsInteger("userid"));
        }
        if (newGroupOfUser != null) {
            // getAsInteger returns an Integer, so remove(Object) drops that value rather than an
            // index.
            oldGroupUserIds.remove(newGroupOfUser.getAsInteger("userid"));
            userIds.add(newGroupOfUser.getAsInteger("userid"));
        }
        // Only topics of the users whose membership changed are used; if they have none,
        // processing is skipped.
        Map<Integer, List<String>> usersTopics = getUsersTopics(QueryUtils.select().from("kafkatopic").where("isactive = 1 AND userid IN (:userIds)").bind("userIds", userIds).getRecordList());
        if (usersTopics.isEmpty()) {
            return;
        }
        KafkaDataProcessor kafkaDataProcessor = new KafkaDataProcessor(usersTopics, false, false);
        try {
            kafkaDataProcessor.setSpecificUserGroups(Collections.singletonMap(groupId, newGroupUserIds));
            Map<String, EntityDTO> newData = kafkaDataProcessor.processData(tables);
            kafkaDataProcessor.setSpecificUserGroups(Collections.singletonMap(groupId, oldGroupUserIds));
            Map<String, EntityDTO> oldData = kafkaDataProcessor.processData(tables);
            // The returned counts are not reported here; any failure is shown to the user as an
            // error message.
            sendDifferenceOfDataSets(oldData, newData, KafkaEntityRecordAction.DELETE, usersTopics);
            sendDifferenceOfDataSets(newData, oldData, KafkaEntityRecordAction.INSERT, usersTopics);
        } catch (Exception exception) {
            log.error(exception.getMessage());
            ContextUtils.addMessage(exception.getMessage(), MessageType.ERROR);
        }
    }

    /**
     * Отправка разницы между двумя группами записей, из initialData удаляется информацию, которая есть в minusData
     * и отправка кафке оставшиеся записи в initialData
     *
     * @param initialData  Исходная группа записей
     * @param minusData    Группа записей которые не нужно отправлять
     * @param action       Действие которое нужно совершить над записью
     * @param usersTopics  Список топиков по пользователям
     */
    private static int sendDifferenceOfDataSets(Map<String, EntityDTO> initialData, Map<String, EntityDTO> minusData, KafkaEntityRecordAction action, Map<Integer, List<String>> usersTopics) {
        // Keys have the form workspace:table:recordId:userId. Entries with null values are
        // dropped, which also keeps Collectors.toMap from failing on a null value.
        Map<String, EntityDTO> dataToSend = initialData.entrySet().stream().filter(data -> data.getValue() != null && !minusData.containsKey(data.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<String, String> generatedMessages = new HashMap<>();
        for (Map.Entry<String, EntityDTO> dataRecord : dataToSend.entrySet()) {
            String[] keyParts = dataRecord.getKey().split(":");
            String workSpace = keyParts[0];
            String tableName = keyParts[1];
            String recordId = keyParts[2];
            String userId = keyParts[3];
            // The message is built once per workspace/table/record and reused for every user that
            // shares it. For example, key "1:orders:42:7" reuses the message for "1:orders:42" and
            // posts it with id "orders:42" to each topic of user 7.
            String recordKey = workSpace + ":" + tableName + ":" + recordId;
            String messageToSend = generatedMessages.get(recordKey);
            if (messageToSend == null) {
                messageToSend = generateDataToSend(new KafkaDTO(dataRecord.getValue()), action);
                generatedMessages.put(recordKey, messageToSend);
            }
            for (String topic : usersTopics.get(Integer.parseInt(userId))) {
                sendMessage(topic, tableName + ":" + recordId, messageToSend);
            }
        }
        // The result counts (record, user) entries, not HTTP posts made.
        return dataToSend.size();
    }

    public static void deleteOldSentData() {
        // For example, 30 days gives the condition createdTime < (NOW() - interval '30 day').
        int daysOfWaiting = SystemProperties.daysOfStoringKafkaSentData();
        String whereQuery = "createdTime < (NOW() - interval '" + daysOfWaiting + " day')";
        QueryUtils.deleteRecords("dataforkafka", whereQuery);
    }

    /**
     * Данный метод генериует строку для кафки
     *
     * @param kafkaDTO Информация о том, что произошло с записью
     * @param action   Действие, которое совершено над записью
     */
    public static String generateDataToSend(KafkaDTO kafkaDTO, KafkaEntityRecordAction action) {
        Map<String, Object> data = new HashMap<>();
        data.put(DATA_ACTION_FIELD, action.getString());
        data.put(DATA_TIME_FIELD, kafkaDTO.getLastUpdateMillis());
        data.put(DATA_TABLE_FIELD, kafkaDTO.getTableName());
        data.put(DATA_ID_FIELD, kafkaDTO.getId());
        // A DELETE carries an empty fields object instead of the record's field list.
        if (!KafkaEntityRecordAction.DELETE.equals(action)) {
            data.put(DATA_FIELDS_FIELD, kafkaDTO.getFieldList());
        } else {
            data.put(DATA_FIELDS_FIELD, new HashMap<>());
        }
        return JSONUtils.map2json(data);
    }

    /**
     * Данный метод генериует строку для кафки для завершающих данные сообщений
     *
     * @param finishAction Действие, с которым завершаили передачу данных
     */
    public static String generateFinishDataMessage(KafkaEntityRecordAction finishAction) {
        Map<String, Object> data = new HashMap<>();
        // The enum itself is stored rather than getString(), so its JSON form depends on how
        // JSONUtils serializes the enum. The time is the current clock, not a record's update
        // time.
        data.put(DATA_ACTION_FIELD, finishAction);
        data.put(DATA_TIME_FIELD, System.currentTimeMillis());
        return JSONUtils.map2json(data);
    }

    /**
     * Получить карту топиков пользователя для группировки данных
     *
     * @param usersTopicsList Список Топиков пользователей
     */
    private static Map<Integer, List<String>> getUsersTopics(List<EntityDTO> usersTopicsList) {
        Map<Integer, List<String>> usersTopics = new HashMap<>();
        for (EntityDTO userTopic : usersTopicsList) {
            Integer userId = userTopic.getAsInteger("userid");
            // A user with several topics collects all their short names in one list.
            List<String> topics = usersTopics.computeIfAbsent(userId, k -> new ArrayList<>());
            topics.add(userTopic.getShortName());
        }
        return usersTopics;
    }

    /**
     * Отправить сообщение в топик
     *
     * @param topic     Имя сущности kafkatopic
     * @param messageId Идентификатор сообщения (группировка действий по записи)
     * @param message   Сообщение которое нужно отправить
     */
    public static void sendMessage(String topic, String messageId, String message) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("msgId", messageId);
        payload.put("msg", message);
        // The topic name is appended as the last path segment of the configured service URL.
        String topicUrl = SystemProperties.kafkaServiceURL() + "/kafka/messages/" + topic;
        try {
            HttpPostRequest request = new HttpPostRequest(topicUrl);
            request.setPayload(payload);
            request.execute();
        } catch (Exception e) {
            log.error("Failed send message to topic: " + topicUrl + ", payload: " + JSONUtils.toJsonString(payload), e);
            // Unlike the record* methods, a failed post is rethrown as ServerException. Inside
            // sendDifferenceOfDataSets this stops the remaining sends.
            throw new ServerException(e);
        }
    }

    /**
     * Отправить сообщение в топик
     *
     * @param topic          Имя сущности kafkatopic
     * @param dataForKafkaDTO Сообщение которое нужно отправить
     */
    public static void sendMessage(String topic, EntityDTO dataForKafkaDTO) {
        // The message id comes from the record's display-name field and the body from dataField.
        sendMessage(topic, dataForKafkaDTO.getAsString(DataForKafka.DISPLAY_NAME), dataForKafkaDTO.getAsString("dataField"));
    }

    /**
     * Отправить сообщение в топик
     *
     * @param topic        Имя сущности kafkatopic
     * @param finishAction Действие с которым нужно отправить сообщение "завершения"
     */
    public static void sendFinishDataMessage(String topic, KafkaEntityRecordAction finishAction) {
        // The action's string doubles as the message id of the finish message.
        sendMessage(topic, finishAction.getString(), generateFinishDataMessage(finishAction));
    }
}

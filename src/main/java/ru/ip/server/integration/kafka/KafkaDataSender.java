/*
 * Collects Kafka messages per topic into batches and posts them over HTTP to a Kafka service
 * endpoint, with one URL per topic. Subclasses choose the records by implementing sendData, send
 * them through send or sendRecordWithLinkedData, and end with sendFinishMessage. Pending batches,
 * the set of touched topics and the per-topic lists of sent linked tags are instance state; the
 * touched-topic set and the tag lists are never cleared, so one instance covers one run. Linked
 * records of a sent record go out as UPDATE messages once per topic, and their users are written
 * into a mandatory-subscription table. In debug mode nothing is posted; sends and finishes are
 * only logged.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaLinkedDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.KafkaUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.http.HttpPostRequest;

public abstract class KafkaDataSender {

    public static final Integer DEFAULT_BATCH_SIZE = 50;
    /**
     * The topic name is appended to this base, so topic "t1" is posted to the service URL +
     * "/kafka/messages/t1".
     */
    private static final String KAFKA_SERVICE_TOPICS_URL = SystemProperties.kafkaServiceURL() + "/kafka/messages/";

    final WorkspaceKafkaSettings workspaceKafkaSettings;
    final KafkaSettingsService kafkaSettingsService = new KafkaSettingsService();
    /**
     * Holds every topic that got at least one message; sendFinishMessage sends a finish message to
     * each of them.
     */
    final Set<String> affectedTopics = new HashSet<>();
    boolean isDebugMode = false;
    boolean isLinkedSettingsEnabled = true;
    private int batchSize = DEFAULT_BATCH_SIZE;
    /**
     * Holds JSON messages not yet posted, per topic; a list is posted when it reaches batchSize,
     * and any remainder is posted by sendFinishMessage.
     */
    private final Map<String, List<String>> topicBatchMessages = new HashMap<>();
    /**
     * Holds the record tags already sent to a topic as linked data, so each linked record goes to
     * a topic at most once while this instance lives.
     */
    private final Map<String, List<String>> topicLinkedDataSentTags = new HashMap<>();

    KafkaDataSender(WorkspaceKafkaSettings workspaceKafkaSettings) {
        this.workspaceKafkaSettings = workspaceKafkaSettings;
    }

    /**
     * Debug mode turns integration on even when the system property is off, because in debug mode
     * payloads are only logged, not posted.
     */
    public boolean isKafkaIntegrationEnabled() {
        return isDebugMode || Boolean.TRUE.equals(SystemProperties.isKafkaModeOn());
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        isDebugMode = debugMode;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isLinkedSettingsEnabled() {
        return isLinkedSettingsEnabled;
    }

    public void setLinkedSettingsEnabled(boolean linkedSettingsEnabled) {
        isLinkedSettingsEnabled = linkedSettingsEnabled;
    }

    /**
     * Resolves each non-null user id through UserTopicCache and merges their topics, dropping null
     * topics and duplicates. Two users sharing a topic yield it once, so a message is sent there
     * once.
     */
    public List<String> getTopicsByUserIds(List<Integer> userIds) {
        return userIds.stream()
                .filter(Objects::nonNull)
                .map(uId -> UserTopicCache.getInstance().get(uId))
                .flatMap(ut -> ut.getTopics().stream())
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    void send(List<String> topics, KafkaMessage kafkaMessage) {
        topics.forEach(topic -> send(topic, kafkaMessage));
    }

    public abstract void sendData();

    abstract Log getLogger();

    /**
     * Recording the topic here is what later makes sendFinishMessage send its finish message.
     */
    void send(String topic, KafkaMessage kafkaMessage) {
        affectedTopics.add(topic);
        sendBatch(topic, kafkaMessage);
    }

    /**
     * With batchSize 50, the 50th message posts all 50 as one payload and the topic gets a fresh
     * list; a batchSize of 1 or less posts every message at once.
     */
    private void sendBatch(String topic, KafkaMessage kafkaMessage) {
        topicBatchMessages.computeIfAbsent(topic, k -> new ArrayList<>());
        List<String> messages = topicBatchMessages.get(topic);
        messages.add(kafkaMessage.getJsonData());
        if (messages.size() >= batchSize) {
            sendPayloadToTopic(topic, createBatchMessage(messages));
            topicBatchMessages.put(topic, new ArrayList<>());
        }
    }

    /**
     * The messages are inserted as they are, joined by ", " inside brackets. For example, {"a":1}
     * and {"b":2} give the msg text [{"a":1}, {"b":2}] beside msgId "batch".
     */
    private Map<String, Object> createBatchMessage(List<String> messages) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("msgId", "batch");
        payload.put("msg", "[" + CommonUtils.join(messages, ", ") + "]");
        return payload;
    }

    /**
     * A null topic or payload is skipped silently. Any failure of the post is logged with the
     * payload and rethrown as ServerException, which aborts the caller unless it catches it, as
     * sendLinkedData does.
     */
    private void sendPayloadToTopic(String topic, Object payload) {
        if (topic == null || payload == null) {
            return;
        }
        if (isDebugMode) {
            getLogger().info(String.format("send to %s ", topic));
            return;
        }
        try {
            HttpPostRequest request = new HttpPostRequest(KAFKA_SERVICE_TOPICS_URL + topic);
            request.setPayload(payload);
            request.execute();
        } catch (Exception e) {
            getLogger().error("Failed send message to topic: " + topic + ", payload: " + payload, e);
            throw new ServerException(e);
        }
    }

    /**
     * The entity's tag becomes the message's record tag, which the linked-data checks use.
     */
    public KafkaMessage entity2KafkaMessage(EntityDTO entityDTO, KafkaEntityRecordAction action) {
        String jsonData = KafkaUtils.generateDataToSend(new KafkaDTO(entityDTO), action);
        return new KafkaMessage(entityDTO.getTag(), jsonData);
    }

    /**
     * With an empty topic list nothing is sent, not even linked data. Otherwise the base message
     * goes to all topics. Linked data follows only when the settings are KafkaDataSettings, once
     * for each configured link.
     */
    void sendRecordWithLinkedData(List<Integer> userIds,
                                  List<String> topics,
                                  KafkaSettings kafkaSettings,
                                  KafkaMessage kafkaMessage,
                                  EntityDTO baseEntityDTO) {
        if (CommonUtils.isEmpty(topics)) {
            return;
        }
        send(topics, kafkaMessage);
        if (isLinkedSettingsEnabled()) {
            if (kafkaSettings instanceof KafkaDataSettings) {
                final KafkaDataSettings kafkaDataSettings = (KafkaDataSettings) kafkaSettings;
                kafkaDataSettings.getLinkedDataSettings().forEach(linkedDataSettings -> {
                    sendLinkedData(userIds, topics, linkedDataSettings, baseEntityDTO);
                });
            }
        }
    }

    void sendLinkedData(List<Integer> userIds,
                        List<String> topics,
                        KafkaLinkedDataSettings linkedDataSettings,
                        EntityDTO baseEntityDTO) {
        if (Boolean.FALSE.equals(isLinkedSettingsEnabled())) {
            return;
        }
        // Any exception here is logged and swallowed, including a failed post, so one failing link
        // does not stop the base record or the other links.
        try {
            List<EntityDTO> relatedEntityList = kafkaSettingsService.getLinkedData(linkedDataSettings, baseEntityDTO);

            List<Integer> recordIds = new ArrayList<>();
            List<KafkaMessage> kafkaMessages = new ArrayList<>();

            relatedEntityList.forEach(relatedEntity -> {
                recordIds.add(relatedEntity.getId());
                kafkaMessages.add(entity2KafkaMessage(relatedEntity, KafkaEntityRecordAction.UPDATE));
            });

            // A tag already sent to this topic as linked data is skipped. If two base records link
            // the same record, it is sent to each topic only once.
            topics.forEach(topic -> kafkaMessages.forEach(km -> {
                if (!checkSentLinkedTag(topic, km.getRecordTag())) {
                    send(topic, km);
                    registerSentLinkedTag(topic, km.getRecordTag());
                }
            }));

            // Subscriptions are written for all related ids, including records skipped above as
            // already sent.
            addMandatorySubscriptions(userIds, linkedDataSettings.getEntityTypeId(), recordIds);

        } catch (Exception e) {
            getLogger().error("Failed to sendLinkedData for record "
                    + baseEntityDTO.getTag()
                    + " with config "
                    + linkedDataSettings.getTableName() + " (" + linkedDataSettings.getWorkspaceId() + ")"
                    + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Returns false when the topic has no tags yet; the lookup is a linear search of the list.
     */
    boolean checkSentLinkedTag(String topic, String recordTag) {
        return Optional.ofNullable(topicLinkedDataSentTags.get(topic))
                .map(tags -> tags.contains(recordTag))
                .orElse(false);
    }

    void registerSentLinkedTag(String topic, String recordTag) {
        topicLinkedDataSentTags.computeIfAbsent(topic, t -> new ArrayList<>()).add(recordTag);
    }

    /**
     * For each user not in the already-subscribed list, one row is built per record id. Users
     * [1,2], already [2] and records [10,11] give rows (1,10) and (1,11). A user listed for any of
     * the records gets no rows, and all rows are inserted in one batch call.
     */
    void addMandatorySubscriptions(List<Integer> userIds, Integer entityTypeId, List<Integer> recordIds) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        EntityDescription mandatoryKafkaSubscription =
                CacheManager.getInstance().getEntityDescription("sys_mandatorysentdataforkafka");
        List<Integer> alreadySubscribedUserIds =
                kafkaSettingsService.getMandatorySubscribedUsersIds(entityDescription, recordIds);
        List<EntityDTO> mandatoryRecords = new ArrayList<>();

        userIds.stream()
                .filter(uId -> !alreadySubscribedUserIds.contains(uId))
                .forEach(uId->recordIds.forEach(recordId -> {
                    EntityDTO mustSentRecord = new EntityDTO(mandatoryKafkaSubscription);
                    mustSentRecord.set("recordtable", entityDescription.getTableName());
                    mustSentRecord.set("recordid", recordId);
                    mustSentRecord.set("userid", uId);
                    mandatoryRecords.add(mustSentRecord);
                }));
        BatchWriteUtils.insertRecords(mandatoryKafkaSubscription.getTableName(), mandatoryRecords);
    }

    /**
     * Every topic's leftover batch is posted before any finish message, so finishes follow the
     * data. The lists are cleared in place, but affectedTopics stays, so a later call sends finish
     * messages again to earlier topics.
     */
    void sendFinishMessage(KafkaEntityRecordAction finishAction) {
        topicBatchMessages.forEach((topic, messages) -> {
            if (!CommonUtils.isEmpty(messages)) {
                sendPayloadToTopic(topic, createBatchMessage(messages));
                messages.clear();
            }
        });
        if (isDebugMode) {
            affectedTopics.forEach(topic -> getLogger().info(String.format("finish %s ", topic)));
            return;
        }
        affectedTopics.forEach(topic -> KafkaUtils.sendFinishDataMessage(topic, finishAction));
    }

    /**
     * Returns the distinct user ids that own at least one active kafkatopic row.
     */
    List<Integer> getActiveTopicsUserIds() {
        return QueryUtils.select()
                .distinct("userId")
                .from("kafkatopic")
                .where("isActive=1")
                .getIntegerList("userId");
    }

    void logConfig() {
        getLogger().info("workspaceId=" + workspaceKafkaSettings.getWorkspaceId()
                + ", isDebugMode=" + isDebugMode
                + ", maxBatchSize=" + batchSize
                + ", isLinkedSettingsEnabled=" + isLinkedSettingsEnabled
        );
    }

}

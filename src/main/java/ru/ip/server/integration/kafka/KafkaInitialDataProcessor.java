/*
 * Sends the full initial data to the workspace's topics that are flagged new. Each topic's user
 * gets the records that each base setting's initial query yields, with linked data, sent to that
 * topic only. The run then sends FINISH_INITIAL_DATA finish messages and clears the topics' isNew
 * flag.
 */
package ru.ip.server.integration.kafka;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class KafkaInitialDataProcessor extends KafkaDataSender {

    private static final Log log = Log.getLogger(KafkaInitialDataProcessor.class);

    public KafkaInitialDataProcessor() {
        this(WorkspaceKafkaSettingsCache.getInstance().get(ContextUtils.getWorkspaceId()));
    }

    public KafkaInitialDataProcessor(WorkspaceKafkaSettings workspaceKafkaSettings) {
        super(workspaceKafkaSettings);
    }

    @Override
    public void sendData() {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            log.warn("sendData: Kafka Integration Disabled");
            return;
        }
        List<EntityDTO> kafkaTopics = QueryUtils.select().from("kafkatopic")
                .where("isNew=1 and workspaceId=:_ws_id")
                .bind("_ws_id", workspaceKafkaSettings.getWorkspaceId())
                .getRecordList();
        sendData(kafkaTopics);
    }

    public void sendData(List<EntityDTO> kafkaTopics) {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            log.warn("sendData: Kafka Integration Disabled");
            return;
        }
        if (CommonUtils.isEmpty(kafkaTopics)) {
            log.warn("sendData: kafkaTopics are empty, nothing to send");
            return;
        }
        // Maps each topic short name to its user id. Collectors.toMap throws on a duplicate short
        // name or a null userId, before anything is sent.
        Map<String, Integer> topicUserIdMap = kafkaTopics.stream().collect(Collectors.toMap(
                EntityDTO::getShortName, entry -> entry.getAsInteger("userId")
        ));
        log.info("Found " + kafkaTopics.size() + " topics to initialize: " + topicUserIdMap);
        workspaceKafkaSettings.getBaseDataSettings().values().forEach(kafkaSettings -> {
            sendData(kafkaSettings, topicUserIdMap);
        });
        // isNew is reset only after the finish messages are sent. A failure earlier leaves the
        // topics flagged, so the next sendData() selects them again.
        sendFinishMessage(KafkaEntityRecordAction.FINISH_INITIAL_DATA);
        kafkaTopics.forEach(kafkaTopic -> {
            kafkaTopic.set("isNew", 0);
            kafkaTopic.doUpdate();
        });
    }

    /**
     * Runs the setting's initial query once for each topic's user; an empty Optional means no data
     * for that setting. Each record is sent with one-element user and topic lists, so its linked
     * data and subscriptions apply to that user alone.
     */
    public void sendData(KafkaDataSettings kafkaDataSettings, Map<String, Integer> topicUserIdMap) {
        topicUserIdMap.forEach((topic, userId) -> {
            kafkaSettingsService.getInitialDataQuery(kafkaDataSettings, userId)
                    .ifPresent(scrollQuery -> {
                        scrollQuery.getScroll();
                        while (scrollQuery.hasNext()) {
                            EntityDTO baseEntityDTO = scrollQuery.getNext();
                            KafkaMessage kafkaMessage = KafkaMessageFactory.getFullDataMessage(baseEntityDTO);
                            sendRecordWithLinkedData(
                                    Collections.singletonList(userId),
                                    Collections.singletonList(topic),
                                    kafkaDataSettings,
                                    kafkaMessage,
                                    baseEntityDTO
                            );
                        }
                        scrollQuery.close();
                    });
        });
    }

    @Override
    Log getLogger() {
        return log;
    }
}

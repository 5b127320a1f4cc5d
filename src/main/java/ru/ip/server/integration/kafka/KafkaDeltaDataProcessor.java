/*
 * Sends pending changes and bulk resends for one workspace. sendData reads the active rows of
 * dataforkafka table by table, in the settings' absolute order. Deletions go to mandatory
 * subscribers, and other actions go to all subscribers together with linked data.
 * updateDataBySettings and deleteDataBySettings scroll every record that matches a setting's user
 * filter and send full-data or delete messages, logging progress. Each path ends in
 * sendFinishMessage, which posts leftover batches and finishes topics through the inherited sender
 * state.
 */
package ru.ip.server.integration.kafka;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class KafkaDeltaDataProcessor extends KafkaDataSender {

    private static final Log log = Log.getLogger(KafkaDeltaDataProcessor.class);

    /**
     * The arguments are the processed count, the total and a phase label.
     */
    private static final String RESEND_DATA_STATUS_TEMPLATE = "resendData: %s/%s records processed (%s)";
    /**
     * Lists only the tables that have at least one active pending row for the workspace.
     */
    private static final String SEND_DATA_QUERY = "SELECT DISTINCT recordtable tablename FROM SYSTEM.v_dataforkafka WHERE isactive = 1 and workspaceid=:_ws_id";

    public KafkaDeltaDataProcessor(WorkspaceKafkaSettings workspaceKafkaSettings) {
        super(workspaceKafkaSettings);
    }

    /**
     * Takes the settings from the cache for the workspace of the current context.
     */
    public KafkaDeltaDataProcessor() {
        this(WorkspaceKafkaSettingsCache.getInstance().get(ContextUtils.getWorkspaceId()));
    }

    /**
     * Maps each pending table name to its settings and sorts them by absolute order, so tables are
     * sent in configured order.
     */
    public List<KafkaSettings> getKafkaSettingsHavingUpdates() {
        List<String> tableNames = QueryUtils.selectSql(SEND_DATA_QUERY)
                .bind("_ws_id", workspaceKafkaSettings.getWorkspaceId())
                .getStringList();
        return tableNames.stream()
                .map(workspaceKafkaSettings::getKafkaSettings)
                .sorted(Comparator.comparing(KafkaSettings::getAbsoluteOrder))
                .collect(Collectors.toList());
    }

    @Override
    public void sendData() {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            return;
        }
        logConfig();
        List<KafkaSettings> settingsHavingUpdates = getKafkaSettingsHavingUpdates();
        // Each table's call ends with its own finish. The inherited topic set is never cleared, so
        // topics touched by earlier tables get finish messages again after each later table.
        for (KafkaSettings settingsHavingUpdate : settingsHavingUpdates) {
            sendData(settingsHavingUpdate);
        }
    }

    public void sendData(KafkaSettings kafkaDataSettings) {
        EntityDescription entityDescription = CacheManager.getInstance()
                .getEntityDescription(kafkaDataSettings.getWorkspaceId(), kafkaDataSettings.getTableName());
        // Loads all active pending rows for the table, then loads their records in one query keyed
        // by id.
        List<EntityDTO> dataForKafkaList = getDataToProcess(kafkaDataSettings);
        List<Integer> ids = dataForKafkaList.stream()
                .map(e -> e.getAsInteger("recordId"))
                .collect(Collectors.toList());
        Map<Integer, EntityDTO> entityByIdMap = getIdEntityMap(entityDescription, ids);
        dataForKafkaList.forEach(kafkaData -> {
            Integer recordId = kafkaData.getAsInteger("recordId");
            // The action text is matched case-insensitively. Unknown text gives null, which falls
            // into the non-delete branch.
            KafkaEntityRecordAction action = KafkaEntityRecordAction.fromString(kafkaData.getAsString("action"));
            // The message is built from the row's stored displayName and dataField, not from the
            // current record, so a delete needs no loaded record.
            KafkaMessage kafkaMessage = new KafkaMessage(
                    kafkaData.getAsString("displayName"),
                    kafkaData.getAsString("dataField")
            );
            if (KafkaEntityRecordAction.DELETE.equals(action)) {
                sendDeletedRecord(entityDescription, recordId, kafkaMessage);
            } else {
                // This is null when the record was not among the records loaded by id.
                EntityDTO baseRecord = entityByIdMap.get(recordId);
                sendRecordWithLinkedData(kafkaDataSettings, kafkaMessage, baseRecord);
            }
        });
        sendFinishMessage(KafkaEntityRecordAction.FINISH_UPDATE_DATA);
    }

    /**
     * Resends all of one setting's data as full messages. It returns quietly when integration is
     * off, when no active topic users exist, or when the filter cannot match.
     */
    public void updateDataBySettings(KafkaDataSettings kafkaDataSettings) {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            return;
        }
        logConfig();
        List<Integer> userIds = getActiveTopicsUserIds();
        if (CommonUtils.isEmpty(userIds)) {
            log.info("resendData: no userTopics found. Exit");
            return;
        }
        EntityDescription entityDescription = CacheManager.getInstance()
                .getEntityDescription(kafkaDataSettings.getWorkspaceId(), kafkaDataSettings.getTableName());

        QueryWherePart wherePart = kafkaSettingsService.getFilterQueryPart(kafkaDataSettings, userIds);
        // FALSE_QUERY_PART means the filter can match nothing, so the count and scroll are
        // skipped.
        if (QueryWherePart.FALSE_QUERY_PART.equals(wherePart)) {
            return;
        }

        int total = QueryUtils.select()
                .from(entityDescription)
                .where(wherePart)
                .getCount();
        // Sets the progress-logging interval: a total of 25,000 logs every 1,000 records, and a
        // total of 5,000 logs every 100.
        int progressFactor = total > 10_000 ? 1_000 : 100;
        ScrollQuery scrollQuery = QueryUtils.scroll()
                .from(entityDescription)
                .where(wherePart);
        // The scroll is closed even if a send throws. In that case the finish step is skipped, and
        // batched messages are not posted by this call.
        try {
            log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, 0, total, "STARTED"));
            scrollQuery.getScroll();
            while (scrollQuery.hasNext()) {
                EntityDTO entityDTO = scrollQuery.getNext();
                KafkaMessage kafkaMessage = KafkaMessageFactory.getFullDataMessage(entityDTO);
                sendRecordWithLinkedData(kafkaDataSettings, kafkaMessage, entityDTO);
                if (scrollQuery.getScrollCounter() % progressFactor == 0) {
                    log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, scrollQuery.getScrollCounter(), total, "PROGRESS"));
                }
            }
            log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, scrollQuery.getScrollCounter(), total, "FINISHED"));
            sendFinishMessage(KafkaEntityRecordAction.FINISH_UPDATE_DATA);
        } finally {
            scrollQuery.close();
        }
    }

    /**
     * Works like updateDataBySettings, but reads only the key field and sends delete messages to
     * mandatory subscribers, without linked data.
     */
    public void deleteDataBySettings(KafkaDataSettings kafkaDataSettings) {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            return;
        }
        logConfig();
        List<Integer> userIds = getActiveTopicsUserIds();
        if (CommonUtils.isEmpty(userIds)) {
            log.info("resendData: no userTopics found. Exit");
            return;
        }
        EntityDescription entityDescription = CacheManager.getInstance()
                .getEntityDescription(kafkaDataSettings.getWorkspaceId(), kafkaDataSettings.getTableName());

        QueryWherePart wherePart = kafkaSettingsService.getFilterQueryPart(kafkaDataSettings, userIds);
        if (QueryWherePart.FALSE_QUERY_PART.equals(wherePart)) {
            return;
        }

        int total = QueryUtils.select()
                .from(entityDescription)
                .where(wherePart)
                .getCount();
        int progressFactor = total > 10_000 ? 1_000 : 100;
        String keyFieldName = entityDescription.getKeyFieldName();
        // Only the key column is scrolled, which is all a delete message needs.
        ScrollQuery scrollQuery = QueryUtils.scroll(Collections.singletonList(keyFieldName))
                .from(entityDescription)
                .where(wherePart);
        try {
            log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, 0, total, "STARTED"));
            scrollQuery.getScroll();
            while (scrollQuery.hasNext()) {
                EntityDTO entityDTO = scrollQuery.getNext();
                Integer id = entityDTO.getAsInteger(keyFieldName);
                KafkaMessage kafkaMessage = KafkaMessageFactory.getDeletedMessage(entityDescription, id);
                sendDeletedRecord(entityDescription, id, kafkaMessage);
                if (scrollQuery.getScrollCounter() % progressFactor == 0) {
                    log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, scrollQuery.getScrollCounter(), total, "PROGRESS"));
                }
            }
            log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, scrollQuery.getScrollCounter(), total, "FINISHED"));
            sendFinishMessage(KafkaEntityRecordAction.FINISH_UPDATE_DATA);
        } finally {
            scrollQuery.close();
        }
    }

    private List<EntityDTO> getDataToProcess(KafkaSettings kafkaDataSettings) {
        return QueryUtils.select()
                .from("dataforkafka")
                .where("workspaceId = :_ws_id AND recordTable = :_t_name AND isActive = 1")
                .bind("_ws_id", kafkaDataSettings.getWorkspaceId())
                .bind("_t_name", kafkaDataSettings.getTableName())
                .getRecordList();
    }

    /**
     * Records are keyed by id, and Collectors.toMap throws IllegalStateException if two share an
     * id. Ids that were not found are simply absent from the map.
     */
    public Map<Integer, EntityDTO> getIdEntityMap(EntityDescription entityDescription, List<Integer> ids) {
        List<EntityDTO> entityList = QueryUtils.select().from(entityDescription)
                .whereIds(ids)
                .getRecordList();
        return entityList.stream()
                .collect(Collectors.toMap(EntityDTO::getId, Function.identity()));
    }

    /**
     * When no user is subscribed, nothing is sent. Otherwise topics are derived from the
     * subscribed users.
     */
    public void sendRecordWithLinkedData(KafkaSettings kafkaSettings, KafkaMessage kafkaMessage, EntityDTO baseEntityDTO) {
        List<Integer> userIds = kafkaSettingsService.getAllSubscribedUserIds(kafkaSettings, baseEntityDTO);
        if (CommonUtils.isEmpty(userIds)) {
            return;
        }
        List<String> topics = getTopicsByUserIds(userIds);
        sendRecordWithLinkedData(userIds, topics, kafkaSettings, kafkaMessage, baseEntityDTO);
    }

    /**
     * Only users with a mandatory subscription to this record get the delete, and no linked data
     * follows.
     */
    public void sendDeletedRecord(EntityDescription entityDescription, Integer entityId, KafkaMessage kafkaMessage) {
        List<Integer> subscribedUsers = kafkaSettingsService.getMandatorySubscribedUsersIds(entityDescription, Collections.singletonList(entityId));
        List<String> topics = getTopicsByUserIds(subscribedUsers);
        send(topics, kafkaMessage);
    }

    @Override
    Log getLogger() {
        return log;
    }
}

/*
 * Loads every active data and linked Kafka setting of one workspace into two maps keyed by
 * system-case table name, so table lookups are answered from memory. Rows are read in ascending
 * sortOrder, and LinkedHashMap keeps that order. Each KafkaDataSettings built here runs its own
 * query for its linked rows, so construction costs one query per data row plus two.
 */
package ru.ip.server.integration.kafka.settings;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkspaceKafkaSettings {

    private final Integer workspaceId;
    private final Map<String, KafkaDataSettings> baseDataSettings;
    private final Map<String, KafkaLinkedDataSettings> linkedDataSettings;

    public WorkspaceKafkaSettings(Integer workspaceId) {
        this.workspaceId = workspaceId;
        this.baseDataSettings = new LinkedHashMap<>();
        this.linkedDataSettings = new LinkedHashMap<>();
        // One where part serves both queries, filtering each table by isActive and the workspace
        // id.
        QueryWherePart wherePart = new QueryWherePart("isActive=1 and workspaceId=:_ws_id", "_ws_id", workspaceId);
        SimpleOrder sortOrder = SimpleOrder.asc("sortOrder");

        QueryUtils.select()
                .from("kafkaDataSettings")
                .where(wherePart)
                .orderBy(sortOrder)
                .getRecordList()
                .stream()
                .map(KafkaDataSettings::new)
                .forEach(settings -> registerKafkaSettings(settings, this.baseDataSettings));
        QueryUtils.select()
                .from("sys_kafkaLinkedDataSettings")
                .where(wherePart)
                .orderBy(sortOrder)
                .getRecordList()
                .stream()
                .map(KafkaLinkedDataSettings::new)
                .forEach(settings -> registerKafkaSettings(settings, this.linkedDataSettings));
    }

    /**
     * Stores the given maps as they are, without copying. Keys must already be in system case,
     * because getKafkaSettings normalises only the name it is asked for.
     */
    public WorkspaceKafkaSettings(Integer workspaceId, Map<String, KafkaDataSettings> baseDataSettings, Map<String, KafkaLinkedDataSettings> linkedDataSettings) {
        this.workspaceId = workspaceId;
        this.baseDataSettings = baseDataSettings;
        this.linkedDataSettings = linkedDataSettings;
    }

    public Map<String, KafkaDataSettings> getBaseDataSettings() {
        return baseDataSettings;
    }

    public Map<String, KafkaLinkedDataSettings> getLinkedDataSettings() {
        return linkedDataSettings;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    private <T extends KafkaSettings> void registerKafkaSettings(T settings, Map<String, T> mapping) {
        // When two rows share a table name, the later one (equal or higher sortOrder) replaces the
        // value. LinkedHashMap keeps the key at the position of its first insertion.
        mapping.put(CommonUtils.toSystemCase(settings.getTableName()), settings);
    }

    /**
     * Base settings take precedence over linked settings; returns the empty settings when the table has neither, as
     * KafkaSettingsFactory does, for the caller's isEmpty() check.
     */
    public KafkaSettings getKafkaSettings(String tableName) {
        // Normalised the same way as registerKafkaSettings so the lookup matches the stored keys.
        String systemCaseName = CommonUtils.toSystemCase(tableName);
        if (this.baseDataSettings.containsKey(systemCaseName)) return this.baseDataSettings.get(systemCaseName);
        if (this.linkedDataSettings.containsKey(systemCaseName)) return this.linkedDataSettings.get(systemCaseName);
        return KafkaDataSettings.EMPTY;
    }
}

/*
 * Keeps Kafka consumers in step with kafkaDataSettings rows. A setting that is inserted active,
 * becomes active, or stays active with changed configuration has its data sent again. A setting
 * that is deactivated or deleted has deletions sent instead. Each send builds a
 * KafkaDeltaDataProcessor from the cached Kafka settings of the row's workspace and wraps the row
 * in KafkaDataSettings. Before insert and update, an empty sortOrder gets the default value.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.KafkaDeltaDataProcessor;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.utils.CommonUtils;

@SystemTableName(name = "kafkaDataSettings")
public class KafkaDataSettingsSystemLogic implements SystemLogicInterface {

    /**
     * Only a change in one of these fields makes an already active setting resend its data.
     * Editing any other column, such as sortOrder, sends nothing on its own.
     */
    private static final List<String> CONFIG_FIELDS = Collections.unmodifiableList(
            Arrays.asList(
                    "workspaceId", "tableName",
                    "dataFilter", "consumerType",
                    "userId", "userGroup",
                    "consumersFields", "consumersGroupsFields"
            )
    );

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        entityDTO.setIfEmpty("sortOrder", KafkaSettings.DEFAULT_SORT_ORDER);
    }

    @Override
    public void afterInsert(EntityDTO record) {
        // A setting inserted as inactive sends nothing until a later update activates it.
        if (record.isActive()) {
            sendInitialData(record);
        }
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        entityDTO.setIfEmpty("sortOrder", KafkaSettings.DEFAULT_SORT_ORDER);
    }

    @Override
    public void afterUpdate(EntityDTO record, EntityDTO oldRecord) {
        // Data is resent when the setting becomes active or its configuration fields differ;
        // otherwise, if it was active and is now inactive, deletions are sent for the old settings.
        if (record.isActive() && (!oldRecord.isActive() || isConfigChanged(record, oldRecord))) {
            sendInitialData(record);
        } else if (!record.isActive() && oldRecord.isActive()) {
            // Deletions are built from oldRecord, so they match the configuration the consumers
            // last received rather than the edited values.
            sendDeletedData(oldRecord);
        }
    }

    @Override
    public void beforeDelete(EntityDTO record) {
    }

    @Override
    public void afterDelete(EntityDTO record) {
        // Deletions are sent for every removed setting, whether or not it was active.
        sendDeletedData(record);
    }

    private void sendInitialData(EntityDTO settings) {
        // The setting's workspace id selects which cached workspace Kafka settings the processor
        // uses.
        KafkaDeltaDataProcessor dataProcessor = new KafkaDeltaDataProcessor(
                WorkspaceKafkaSettingsCache.getInstance().get(settings.getAsInteger(FieldNameConstants.WORKSPACE_ID)));
        dataProcessor.updateDataBySettings(new KafkaDataSettings(settings));
    }

    private void sendDeletedData(EntityDTO setting) {
        KafkaDeltaDataProcessor dataProcessor = new KafkaDeltaDataProcessor(
                WorkspaceKafkaSettingsCache.getInstance().get(setting.getAsInteger(FieldNameConstants.WORKSPACE_ID)));
        dataProcessor.deleteDataBySettings(new KafkaDataSettings(setting));
    }

    private boolean isConfigChanged(EntityDTO record, EntityDTO oldRecord) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(record.getEntityTypeId());
        // Each listed field is compared using its system data type. For example, changing only
        // tableName makes anyMatch return true at that field.
        return CONFIG_FIELDS.stream()
                .map(entityDescription::getEntityField)
                .anyMatch(field -> !CommonUtils.isSame(
                        record.get(field.getFieldName()),
                        oldRecord.get(field.getFieldName()),
                        field.getSystemDataType()));
    }
}

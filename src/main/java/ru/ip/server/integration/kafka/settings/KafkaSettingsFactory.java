/*
 * Finds the settings for one workspace table by trying an active row in kafkaDataSettings first
 * and, only if none is found, in sys_kafkaLinkedDataSettings. With neither, it returns the shared
 * KafkaDataSettings.EMPTY, so callers test isEmpty() rather than null.
 */
package ru.ip.server.integration.kafka.settings;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

public class KafkaSettingsFactory {

    private KafkaSettingsFactory() {
    }

    public static KafkaSettings getKafkaSettings(Integer workspaceId, String tableName) {
        EntityDTO kafkaDataSettingsDTO = QueryUtils.select()
                .from("kafkaDataSettings")
                .where("isActive=1 and workspaceId=:_ws_id and tableName=:_tbl_name")
                .bind("_ws_id", CastUtils.getIntegerValue(workspaceId))
                .bind("_tbl_name", tableName)
                .getRecord();
        // A data row wins even when a linked row exists for the same table.
        if (kafkaDataSettingsDTO != null) return new KafkaDataSettings(kafkaDataSettingsDTO);

        EntityDTO kafkaLinkedDataSettings = QueryUtils.select()
                .from("sys_kafkaLinkedDataSettings")
                .where("isActive=1 and workspaceId=:_ws_id and tableName=:_tbl_name")
                .bind("_ws_id", CastUtils.getIntegerValue(workspaceId))
                .bind("_tbl_name", tableName)
                .getRecord();
        if (kafkaLinkedDataSettings != null) return new KafkaLinkedDataSettings(kafkaLinkedDataSettings);

        return KafkaDataSettings.EMPTY;
    }
}

/*
 * Base for the Kafka settings kinds, holding the id, workspace, table name and sort order read
 * from a settings row. Each subclass supplies getOrderShift(), which getAbsoluteOrder() adds to
 * sortOrder so that settings of different kinds rank on one scale.
 */
package ru.ip.server.integration.kafka.settings;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public abstract class KafkaSettings {

    public static final Integer DEFAULT_SORT_ORDER = 1;
    private int id;

    private Integer workspaceId;

    private String tableName;

    private int sortOrder;

    KafkaSettings() {
    }

    /**
     * id is a primitive int, so a null id fails here on unboxing.
     */
    KafkaSettings(Integer id, Integer workspaceId, String tableName, int sortOrder) {
        this.id = id;
        this.workspaceId = workspaceId;
        this.tableName = tableName;
        this.sortOrder = sortOrder;
    }

    KafkaSettings(EntityDTO settingsDTO) {
        this.id = settingsDTO.getId();
        this.workspaceId = settingsDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        this.tableName = settingsDTO.getAsString("tableName");
        // A missing sortOrder is replaced by DEFAULT_SORT_ORDER, which is 1.
        this.sortOrder = CommonUtils.emptySub(settingsDTO.getAsInteger("sortOrder"), DEFAULT_SORT_ORDER);
    }

    public Integer getId() {
        return this.id;
    }

    public Integer getWorkspaceId() {
        return this.workspaceId;
    }

    public String getTableName() {
        return this.tableName;
    }

    public Integer getSortOrder() {
        return this.sortOrder;
    }

    public Integer getEntityTypeId() {
        // Not stored; it is resolved on each call through the CacheManager singleton from the
        // workspace id and table name.
        return CacheManager.getInstance().getEntityTypeId(this.workspaceId, this.tableName);
    }

    public abstract int getOrderShift();

    public Integer getAbsoluteOrder() {
        return getOrderShift() + sortOrder;
    }

    public boolean isEmpty() {
        return this.workspaceId == null || this.tableName == null;
    }
}

/*
 * Snapshot of one record for a Kafka message: its table name, id, last update time and a map of
 * field values. One constructor takes these parts directly, which KafkaDTOFactory uses for deltas
 * and deletions. The other reads them from an EntityDTO and looks up its description in the cache.
 * Both pass the fields through normalizeFieldList, which stores empty values as null, or as an
 * empty list for array fields. Nothing is changed after construction.
 */
package ru.ip.server.integration.kafka;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class KafkaDTO {

    private final String tableName;
    private final Integer id;
    private final Timestamp lastUpdate;
    private final Map<String, Object> fieldList;

    public KafkaDTO(EntityDescription entityDescription,
                    Integer id,
                    Timestamp lastUpdate,
                    Map<String, Object> fieldList) {
        this.tableName = entityDescription.getTableName();
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.fieldList = normalizeFieldList(entityDescription, fieldList);
    }

    public KafkaDTO(EntityDTO entityDTO) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        this.tableName = entityDTO.getTableName();
        this.id = entityDTO.getId();
        // Uses the updated time, with the created time passed to emptySub as the substitute.
        this.lastUpdate = CommonUtils.emptySub(entityDTO.getUpdatedTime(), entityDTO.getCreatedTime());
        this.fieldList = normalizeFieldList(entityDescription, entityDTO.getFieldList());
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getId() {
        return id;
    }

    public Long getLastUpdateMillis() {
        // With no timestamp, the clock is read on each call, so repeated calls can return
        // different values.
        return (lastUpdate != null) ? lastUpdate.getTime() : System.currentTimeMillis();
    }

    public Map<String, Object> getFieldList() {
        return fieldList;
    }

    /**
     * fieldList must be non-null. A null entity description, or a field the description lacks,
     * makes the field count as non-array. Results go into a new HashMap.
     */
    private Map<String, Object> normalizeFieldList(EntityDescription entityDescription, Map<String, Object> fieldList) {
        Map<String, Object> normalizedValues = new HashMap<>();
        fieldList.forEach((key, value) -> {
            EntityField entityField = Optional.ofNullable(entityDescription)
                    .map(ed -> ed.getEntityField(key))
                    .orElse(null);
            normalizedValues.put(key, normalizeValue(entityField, value));
        });
        return normalizedValues;
    }

    private Object normalizeValue(EntityField entityField, Object value) {
        // For example, an empty array field becomes [] and an empty scalar becomes null; non-empty
        // values are kept unchanged.
        if (CommonUtils.isEmpty(value)) {
            // Преобразовывается в null или пустой массив
            boolean isArray = Optional.ofNullable(entityField)
                    .map(EntityField::isArray)
                    .orElse(false);
            return isArray ? new ArrayList<>() : null;
        }
        return value;
    }
}

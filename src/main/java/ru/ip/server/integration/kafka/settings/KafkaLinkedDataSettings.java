/*
 * Describes one linked-data row from sys_kafkaLinkedDataSettings: the linking field, the
 * reconciliation type of the link, its own filter and its linked-data query, on top of the shared
 * KafkaSettings fields.
 */
package ru.ip.server.integration.kafka.settings;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.reconciliation.ReconciliationType;

public class KafkaLinkedDataSettings extends KafkaSettings {

    private final String dataFilter;
    private final String fieldName;
    private final ReconciliationType linkType;
    private final String linkedDataQuery;

    public KafkaLinkedDataSettings(EntityDTO linkedSettingsDTO) {
        super(linkedSettingsDTO);
        this.dataFilter = linkedSettingsDTO.getAsString("dataFilter");
        this.fieldName = linkedSettingsDTO.getAsString("fieldName");
        this.linkType = ReconciliationType.fromString(linkedSettingsDTO.getAsString("linkType"));
        this.linkedDataQuery = linkedSettingsDTO.getAsString("linkedDataQuery");
    }

    @Override
    public int getOrderShift() {
        // A sortOrder of 0 keeps absolute order 0, ahead of data settings with non-negative order.
        // Any other value is pushed past them by 10000, so sortOrder 3 gives 10003.
        return this.getSortOrder().intValue() == 0 ? 0 : 10000;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ReconciliationType getLinkType() {
        return linkType;
    }

    public String getLinkedDataQuery() {
        return linkedDataQuery;
    }
}

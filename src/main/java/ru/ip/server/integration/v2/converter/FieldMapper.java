package ru.ip.server.integration.v2.converter;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;
import ru.ip.server.utils.CommonUtils;

/**
 * Интерфейс призванный отделить методы работы с различным'и типами полей в процессе преобразования данных из Element в EntityDTO
 */
public interface FieldMapper {
    void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping);

    /**
     * Uses the system field name, falling back to the integration link name when it is empty.
     */
    default String getFieldName(IntegrationFieldMapping fieldMapping) {
        return Boolean.TRUE.equals(CommonUtils.isEmpty(fieldMapping.getSystemFieldName()))
                ? fieldMapping.getIntegrationLinkFieldName()
                : fieldMapping.getSystemFieldName();
    }
}

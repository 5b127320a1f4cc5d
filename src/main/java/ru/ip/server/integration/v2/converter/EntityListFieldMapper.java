/*
 * Turns a list element into a list of records for a field. Each list item is converted with the
 * field's reference mapping, with the current record as parent. The stored match is used when one
 * exists, otherwise the new record, and the result goes under the field name plus the _list
 * suffix.
 */
package ru.ip.server.integration.v2.converter;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.IntegrationConverter;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

public class EntityListFieldMapper implements FieldMapper {
    public final static String POSTFIX = "_list";
    private static final String REFERENCE_MAPPING_IS_NOT_SET_ERROR_MESSAGE =
            "Не определён справочник на таблицу для типа преобразования(%s) справочника поля '%s'";

    /**
     *
     * @param element данные для преобразования
     * @param fieldMapping маппинг на поле
     */

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping) {
        // Non-list input returns before the reference mapping is checked, so a missing mapping
        // fails only when list data is present.
        if (!element.getListElement().isPresent()){
            return;
        }

        // With no reference mapping set, a ServerException names the mapping type and the field.
        final IntegrationEntityMapping referenceMapping = fieldMapping.getReferenceMapping().orElseThrow(()
                -> new ServerException(String.format(REFERENCE_MAPPING_IS_NOT_SET_ERROR_MESSAGE, fieldMapping.getMappingType(), fieldMapping.getShortName())));

        final List<EntityDTO> list = IntegrationConverter.toEntityDTOListWithOldRecord(element.getListElement().get().getListElements(), entityRecord, referenceMapping)
                .stream().map(elem -> {
                    // Stored records win over new ones item by item, so one list can mix both;
                    // e.g. item A found and item B not found give stored A and new B.
                    if (elem.getValue().isPresent()) {
                        return elem.getValue().get();
                    } else {
                        return elem.getKey();
                    }
                }).collect(Collectors.toList());
        // E.g. a field lines is stored as lines_list; the base field itself is not set.
        entityRecord.set(getFieldName(fieldMapping) + POSTFIX, list);
    }

}

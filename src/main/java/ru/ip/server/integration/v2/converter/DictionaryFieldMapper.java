/*
 * Resolves a reference field through the field's nested reference mapping. The same element is
 * converted with that mapping, with the current record as parent, into a new record plus any
 * matching stored one. A stored match supplies the lookup value for the field and is attached
 * under the field name plus the _dto suffix; otherwise only the new, unsaved record is attached
 * under that suffix.
 */
package ru.ip.server.integration.v2.converter;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.IntegrationConverter;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

public class DictionaryFieldMapper implements FieldMapper {
    public final static String POSTFIX = "_dto";
    private static final String REFERENCE_MAPPING_IS_NOT_SET_ERROR_MESSAGE =
            "Не определён справочник на таблицу для типа преобразования(%s) справочника поля '%s'";

    /**
     *
     * @param element данные для преобразования
     * @param fieldMapping маппинг на поле
     */

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping) {

        // With no reference mapping set, the conversion stops with a ServerException naming the
        // mapping type and the field.
        final IntegrationEntityMapping referenceMapping = fieldMapping.getReferenceMapping().orElseThrow(()
                -> new ServerException(String.format(REFERENCE_MAPPING_IS_NOT_SET_ERROR_MESSAGE, fieldMapping.getMappingType(), fieldMapping.getShortName())));

        final Pair<EntityDTO, Optional<EntityDTO>> pair = IntegrationConverter.toEntityDTOWithOldRecord(element, entityRecord, referenceMapping);
        if (pair.getValue().isPresent()){
            // The lookup field comes from the cached description of the current record's table,
            // found by the system field name, while the value is written under the name from
            // getFieldName.
            final String lookupField = CacheManager.getInstance().getEntityDescription(entityRecord.getTableName())
                    .getEntityFieldOrThrowException(fieldMapping.getSystemFieldName()).getFieldFormat().getLookupField();

            // E.g. for a field client, client gets the stored record's lookup-field value and
            // client_dto gets the stored record itself.
            entityRecord.set(getFieldName(fieldMapping), pair.getValue().get().get(lookupField));
            entityRecord.set(getFieldName(fieldMapping) + POSTFIX, pair.getValue().get());
        } else {
            // With no stored match the base field stays unset and only the new record is attached.
            entityRecord.set(getFieldName(fieldMapping) + POSTFIX, pair.getKey());
        }
    }
}

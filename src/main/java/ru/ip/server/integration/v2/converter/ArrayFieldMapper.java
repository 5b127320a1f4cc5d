/*
 * Maps a list element into one array field. For each list item it takes the child named by the
 * mapping's link field, keeps only children holding a plain value, and stores those values in list
 * order under the name from getFieldName.
 */
package ru.ip.server.integration.v2.converter;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

public class ArrayFieldMapper implements FieldMapper {
    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping) {

        // Non-list input leaves the field untouched rather than clearing it.
        if (!element.getListElement().isPresent()){
           return;
        }

        // Items lacking that child, or whose child is not a value element, are dropped; e.g. three
        // items with one lacking the child give a two-value list, and no matches store an empty
        // list.
        List<Object> arrayValues = element.getListElement().get().getListElements().stream()
                .flatMap(o -> o.getElementByName(fieldMapping.getIntegrationLinkFieldName()).isPresent() ? Stream.of(o.getElementByName(fieldMapping.getIntegrationLinkFieldName()).get()) : Stream.empty())
                .filter(e -> e.getValueElement().isPresent())
                .map(e -> e.getValueElement().get().getValue())
                .collect(Collectors.toList());

        entityRecord.set(getFieldName(fieldMapping), arrayValues);
    }
}

/*
 * Turns a converter field-mapper type into a new mapper instance; each call builds a fresh object,
 * and any type without its own case, VALUE included, gets a ValueFieldMapper.
 */
package ru.ip.server.integration.v2.converter;

import ru.ip.server.integration.v2.mapping.ConverterFieldMapperTypeEnum;

public class FieldMapperFactory {

    /**
     * Private so the class is used only through its static method.
     */
    private FieldMapperFactory() {
    }

    public static FieldMapper getFieldMapper(ConverterFieldMapperTypeEnum mapper) {
        switch (mapper) {
            case ENTITY_LIST:
                return new EntityListFieldMapper();
            case DATE_MASK:
                return new DateMaskFieldMapper();
            case DICTIONARY:
                return new DictionaryFieldMapper();
            case KEY:
                return new KeyFieldMapper();
            case ARRAY:
                return new ArrayFieldMapper();
            case ATTRIBUTE:
                return new AttributeFieldMapper();
            default:
                return new ValueFieldMapper();
        }
    }

}

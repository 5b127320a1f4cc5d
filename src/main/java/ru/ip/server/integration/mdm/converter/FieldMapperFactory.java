package ru.ip.server.integration.mdm.converter;

/**
 * Фабрика для создания объектов реализующих FieldMapper
 *
 */
public class FieldMapperFactory {
    /**
     * Each call returns a new mapper instance. A null argument throws NullPointerException at the
     * switch.
     */
    public static FieldMapper getFieldMapper(XmlFieldMapperTypeEnum mapper) {
		switch (mapper) {
			case ENTITY_LIST:
                return new EntityListFieldMapper();
            case DICTIONARY:
                return new DictionaryFieldMapper();
            case PROPS:
                return new PropsFieldMapper();
		}
        // остальные типы, включая ATTRIBUTE, обрабатываются как атрибут
		return new AttributeFieldMapper();
	}
}

/*
 * Names the conversion kinds a mapping field can declare, each constant carrying the text it is
 * looked up by.
 */
package ru.ip.server.integration.mdm.converter;

import java.util.Arrays;
import java.util.Optional;

/**
 * Перечисление для конкретизации типов необходимых преобразований
 *
 */
public enum XmlFieldMapperTypeEnum {
    ENTITY_LIST("entitylist"),
    DICTIONARY("dictionary"),
    ATTRIBUTE("attribute"),
    PROPS("props");

    String name;

    private XmlFieldMapperTypeEnum(String name) {
        this.name = name;
    }

    /**
     * Matches the text against each constant's name ignoring case, so "Dictionary" gives
     * DICTIONARY. A null text throws IllegalArgumentException from inside the filter. Text
     * matching no constant throws IllegalArgumentException naming that text.
     */
    public static XmlFieldMapperTypeEnum fromString(String inpType) {
        return Arrays.stream(XmlFieldMapperTypeEnum.values())
                .filter(fieldMapperType -> Optional.ofNullable(inpType)
                        .orElseThrow(() -> new IllegalArgumentException(
                                "You can't get " + XmlFieldMapperTypeEnum.class.getSimpleName() + " with null parameter"))
                        .equalsIgnoreCase(fieldMapperType.name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "No " + XmlFieldMapperTypeEnum.class.getSimpleName() + " with text " + inpType + " found"));
    }

    public String getName() {
        return name;
    }
}

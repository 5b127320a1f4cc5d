/*
 * Lists the mapper kinds a field mapping may name and maps their stored text codes back to
 * constants.
 */
package ru.ip.server.integration.v2.mapping;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public enum ConverterFieldMapperTypeEnum {
    ENTITY_LIST("entityList"),
    ARRAY("array"),
    DICTIONARY("dictionary"),
    DATE_MASK("date_mask"),
    ATTRIBUTE("attribute"),
    VALUE("value"),
    KEY("key");

    String name;

    ConverterFieldMapperTypeEnum(String name) {
        this.name = name;
    }

    /**
     * Null input gives empty; otherwise the code is matched ignoring case, so DATE_MASK finds the
     * date_mask constant, and unknown text gives empty.
     */
    public static Optional<ConverterFieldMapperTypeEnum> fromString(String inpType) {
        return Objects.isNull(inpType) ? Optional.empty() : Arrays.stream(ConverterFieldMapperTypeEnum.values())
                .filter(t -> t.name.equalsIgnoreCase(inpType))
                .findAny();
    }

    public String getName() {
        return name;
    }
}

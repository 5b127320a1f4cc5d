/*
 * Maps each pattern type to its text name. fromString resolves a name case-insensitively, and the
 * predicates tell virtual-join kinds apart from lookup kinds.
 */
package ru.ip.server.logic.fieldformat;

import java.util.Arrays;

@Deprecated
public enum FFPatternType {
    RANGE("range"),
    REGEXP("regexp"),
    LOOKUP_LIST("lookupList"),
    LOOKUP_ENTITY("lookupEntity"),
    LOOKUP_WITH_ICON("lookupWithIcon"),
    VJ("vj"),
    VJ_READ_ONLY("vjReadOnly"),
    VJ_ADD_ONE("vjAddOne"),
    VJ_ADD_MULTIPLE("vjAddMultiple"),
    VJ_LINK("vjLink"),
    ATTACHMENT("attachment"),
    ATTACHMENT_LIST("attachmentList"),
    COMMENT_LIST("commentList");

    private final String name;

    FFPatternType(String sqlName) {
        this.name = sqlName;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Null or empty text gives null, while unknown text throws IllegalArgumentException instead of
     * returning null.
     */
    public static FFPatternType fromString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (FFPatternType item : FFPatternType.values()) {
            if (text.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException("No FFPatternType with text " + text + " found");
    }

    public Boolean isVirtualJoinType() {
        return Arrays.asList(VJ, VJ_ADD_MULTIPLE, VJ_LINK, VJ_ADD_ONE, VJ_READ_ONLY).contains(this);
    }

    /**
     * Static form of the virtual-join check, which also accepts null and then returns false.
     */
    public static Boolean isVirtualJoinType(FFPatternType patternType) {
        return Arrays.asList(VJ, VJ_ADD_MULTIPLE, VJ_LINK, VJ_ADD_ONE, VJ_READ_ONLY).contains(patternType);
    }

    public Boolean isLookupType() {
        return Arrays.asList(LOOKUP_ENTITY, LOOKUP_LIST, LOOKUP_WITH_ICON).contains(this);
    }
}

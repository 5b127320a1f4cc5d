/*
 * Lists the access modes for a display and parses stored text into them by name, ignoring case.
 */
package ru.ip.server.presentation;

public enum DisplayAccessType {
    ANY("ANY"),
    BY_MAP("BY_MAP"),
    DISABLED("DISABLED");

    /**
     * Equal to the constant's own name for every value, so getName returns the same text as
     * name().
     */
    String name;
    DisplayAccessType(String inpName){
        name = inpName;
    }

    /**
     * Null text gives null; unknown text throws IllegalArgumentException.
     */
    public static DisplayAccessType fromString(String text) {
        if (text != null) {
            for (DisplayAccessType item : DisplayAccessType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No DisplayAccessType with text " + text + " found");
        }
        return null;
    }

    public String getName(){
        return name;
    }
}

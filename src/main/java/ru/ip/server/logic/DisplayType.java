/*
 * Lists the display modes. Each mode carries a text name equal to its constant name, and
 * fromString finds a mode from text, ignoring case.
 */
package ru.ip.server.logic;

public enum DisplayType {
  CREATE("CREATE"),
  EDIT("EDIT"),
  LIST("LIST"),
  DASHBOARD("DASHBOARD"),
  LIST_VJ("LIST_VJ"),
  LINK_LIST("LINK_LIST"),
  SEARCH("SEARCH"),
  SEARCH_LIST("SEARCH_LIST"),
  ROW_LIST("ROW_LIST"),
  REPORT("REPORT"),
  CALENDAR("CALENDAR"),
  ACCOUNT("ACCOUNT"),
  EMPTY("EMPTY");

  private final String name;

  DisplayType(String name) {
    this.name = name;
  }

  /**
   * Null input returns null and unmatched text throws IllegalArgumentException. For example
   * "list_vj" returns LIST_VJ.
   */
  public static DisplayType fromString(String text) {
    if (text != null) {
      for (DisplayType item: DisplayType.values()) {
        if (text.equalsIgnoreCase(item.name)) {
          return item;
        }
      }
      throw new IllegalArgumentException("No DisplayType with text " + text + " found");
    }
    return null;
  }

  public String getName() {
    return name;
  }
}

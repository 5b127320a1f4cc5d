/*
 * Lists menu kinds, each tied to the lowercase text stored in the record; fromString matches that
 * text case-insensitively and throws IllegalArgumentException for null or unmatched text.
 */
package ru.ip.server.logic.menu;

public enum  MenuType {

  GROUP("group"),
  ITEM("item"),
  CONTEXT("context");

  private final String sqlName;

  MenuType(String sqlName) {
    this.sqlName = sqlName;
  }

  public static MenuType fromString(String text) {
    if (text != null) {
      for (MenuType menuType : MenuType.values()) {
        if (text.equalsIgnoreCase(menuType.sqlName)) {
          return menuType;
        }
      }
    }
    throw new IllegalArgumentException("MenuType with text " + text + " not found");
  }
}

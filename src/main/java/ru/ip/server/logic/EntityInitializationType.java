/*
 * Lists the ways an entity can be set up: new, from another entity, or as a clone. fromString
 * finds a constant by its name, ignoring case.
 */
package ru.ip.server.logic;

public enum EntityInitializationType {
  NEW("NEW"),
  BY_ENTITY("BY_ENTITY"),
  CLONE("CLONE");

  String name;

  EntityInitializationType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Null text returns null and unmatched text throws IllegalArgumentException. For example "clone"
   * gives CLONE, while "copy" throws.
   */
  public static EntityInitializationType fromString(String text) {
    if (text != null) {
      for (EntityInitializationType displayType: EntityInitializationType.values()) {
        if (text.equalsIgnoreCase(displayType.name)) {
          return displayType;
        }
      }
      throw new IllegalArgumentException("No EntityInitializationType with text " + text + " found");
    }
    return null;
  }
}

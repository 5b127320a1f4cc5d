/*
 * Working and non-working day kinds, each with a display text; fromString matches that text
 * ignoring case, so "non-working" gives NONWORKING while "NONWORKING" or null throws
 * IllegalArgumentException.
 */
package ru.ip.server.calendar;

public enum DayType {
     WORKING("WORKING"),
     NONWORKING("NON-WORKING");

     final String name;

     DayType(String name) {
          this.name = name;
     }
     public String getName() {
          return this.name;
     }

     public static DayType fromString(String typeName) throws IllegalArgumentException {
          if (typeName != null) {
               for (DayType item : DayType.values()) {
                    if (typeName.equalsIgnoreCase(item.getName())) {
                         return item;
                    }
               }
          }
          throw new IllegalArgumentException("No DayType with text " + typeName + " found");
     }
}

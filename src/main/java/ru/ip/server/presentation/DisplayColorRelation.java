/*
 * Defines the string keys for a color relation's hex color, value and display entries.
 */
package ru.ip.server.presentation;

public class DisplayColorRelation {

    public static final String COLOR = "hexColor";
    public static final String VALUE = "value";
    public static final String DISPLAY = "display";
}

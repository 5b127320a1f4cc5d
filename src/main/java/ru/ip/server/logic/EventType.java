/*
 * Integer codes for entity lifecycle events: display, then before and after create, update, delete
 * and transition as 1 to 8, and two UI events at 10 and 11.
 */
package ru.ip.server.logic;

public class EventType {

  /**
   * The private constructor stops instantiation; the class only holds constants.
   */
  private EventType() {}

  public final static Integer ON_DISPLAY = 0;

  public final static Integer BEFORE_CREATE = 1;

  public final static Integer AFTER_CREATE = 2;

  public final static Integer BEFORE_UPDATE = 3;

  public final static Integer AFTER_UPDATE = 4;

  public final static Integer BEFORE_DELETE = 5;

  public final static Integer AFTER_DELETE = 6;

  public final static Integer BEFORE_TRANSITION = 7;

  public final static Integer AFTER_TRANSITION = 8;

  public final static Integer UI_ON_DISPLAY = 10;

  public final static Integer UI_ON_DATA_CHANGE = 11;

  /**
   * True only for codes 10 and 11. The check calls equals on the constants, so a null id gives
   * false and boxed ids are compared by value.
   */
  public static boolean isUIEvent(Integer eventId) {
    return UI_ON_DISPLAY.equals(eventId) || UI_ON_DATA_CHANGE.equals(eventId);
  }
}

/*
 * Lists message severity levels, each tied to a lowercase text. fromString matches
 * case-insensitively, so "Warning" gives WARNING, and null or unknown text throws
 * IllegalArgumentException listing all valid levels. toString returns the level text, so it
 * round-trips with fromString.
 */
package ru.ip.server.logic.message;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum MessageType {
  SUCCESS("success"),
  INFO("info"),
  WARNING("warning"),
  DANGER("danger"),
  ERROR("error");

  private final String level;

  MessageType(String level) {

    this.level = level;
  }

  public static MessageType fromString(String text) {
    if (text != null) {
      for (MessageType messageLevel : MessageType.values()) {
        if (text.equalsIgnoreCase(messageLevel.level)) {
          return messageLevel;
        }
      }
    }
    throw new IllegalArgumentException("No MessageType with text " + text + " found, Try one of: " + Arrays.stream(MessageType.values()).map(item -> item.level).collect(Collectors.joining(", ")));
  }

  @Override
  public String toString() {
    return level;
  }
}

package ru.ip.server.logic.message;

/**
 * A text with its message type. Messages are collected in MessageList and in the session context
 * and go to the client in the REST responses, where "message" and "type" are read.
 */
public class Message {
  /**
   * Both final, so a message does not change once made.
   */
  private final String message;
  private final MessageType type;

  /**
   * A message without a type is informational.
   */
  public Message(String message) {
    this(message, MessageType.INFO);
  }

  /**
   * The type is kept as given, null included. Only the one-argument constructor defaults it to
   * INFO.
   */
  public Message(String message, MessageType type) {
    this.message = message;
    this.type = type;
  }

  /**
   * The level is matched against the message types ignoring case ("error", "WARNING"); an unknown
   * level throws IllegalArgumentException.
   */
  public Message(String message, String level) {
    this(message, MessageType.fromString(level));
  }

  public String getMessage() {
    return message;
  }

  public MessageType getType() {
    return type;
  }

  /**
   * The text: MessageList logs and joins its messages through it.
   */
  @Override
  public String toString() {
    return message;
  }
}

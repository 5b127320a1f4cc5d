/*
 * Collects Message objects in insertion order. Every addMessage overload ends in the Message
 * variant, which also logs each message at info level while streaming is on; throwables become
 * messages through ExceptionUtils.getErrorMessage. getMessages renders each with toString, and
 * getMessagesAsString joins those with newlines.
 */
package ru.ip.server.logic.message;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class MessageList {

  private static final Log log = Log.getLogger(MessageList.class);

  private final List<Message> messageList = new ArrayList<>();
  /**
   * Affects only messages added afterwards; earlier messages are not logged when it is switched
   * on.
   */
  private Boolean streamToLog = false;

  public void addMessage(Message msg) {
    messageList.add(msg);
    if (streamToLog) {
      log.info(msg.toString());
    }
  }

  public void addMessage(Throwable t) {
    addMessage(ExceptionUtils.getErrorMessage(t));
  }

  public void addMessage(String msg) {
    addMessage(new Message(msg));
  }

  public void addMessage(String msg, MessageType msgType) {
    addMessage(new Message(msg, msgType));
  }

  public List<String> getMessages() {
    return messageList.stream().map(Message::toString).collect(Collectors.toList());
  }

  public String getMessagesAsString() {
    return CommonUtils.join(getMessages(), "\n");
  }

  public void streamToLogOn() {
    streamToLog = true;
  }

  public void streamToLogOff() {
    streamToLog = false;
  }

  /**
   * Appends the other list's messages directly, bypassing addMessage, so they are not logged even
   * while streaming is on.
   */
  public void addMessageList(MessageList messageList) {
    this.messageList.addAll(messageList.getMessageList());
  }

  /**
   * Returns the live internal list, so changes made through it alter this MessageList.
   */
  public List<Message> getMessageList() {
    return messageList;
  }
}

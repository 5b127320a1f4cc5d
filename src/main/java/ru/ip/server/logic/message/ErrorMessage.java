/*
 * Wraps a Throwable as an ERROR-type Message whose text comes from ExceptionUtils.getCauseMessage
 * and records the throwable's simple class name, for example "IllegalStateException".
 */
package ru.ip.server.logic.message;

import ru.ip.server.utils.ExceptionUtils;

public class ErrorMessage extends Message {
  private final String errorClass;

  public ErrorMessage(Throwable e) {
    super(ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
    errorClass = e.getClass().getSimpleName();
  }

  public String getErrorClass() {
    return errorClass;
  }

  @Override
  public String toString() {
    return "ErrorMessage{" +
        "errorClass='" + errorClass + '\'' +
        "} " + super.toString();
  }
}

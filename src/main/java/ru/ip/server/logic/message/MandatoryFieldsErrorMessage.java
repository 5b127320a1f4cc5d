/*
 * Adds the payload list, title and prefix of a MandatoryFieldsException to the error text and
 * class set by ErrorMessage. The payload list reference is stored as returned by the exception,
 * not copied.
 */
package ru.ip.server.logic.message;

import java.util.List;

import ru.ip.server.exception.MandatoryFieldsException;

public final class MandatoryFieldsErrorMessage extends ErrorMessage {
  private final List<String> payload;
  private final String title;
  private final String prefix;


  public MandatoryFieldsErrorMessage(MandatoryFieldsException e) {
    super(e);
    payload = e.getPayload();
    title = e.getTitle();
    prefix = e.getPrefix();
  }

  public List<String> getPayload() {
    return payload;
  }

  public String getTitle() {
    return title;
  }

  public String getPrefix() {
    return prefix;
  }

  /**
   * Shows only payload, title and prefix; the error text and class from ErrorMessage are not
   * included.
   */
  @Override
  public String toString() {
    return "MandatoryFieldsErrorMessage{" +
        "payload=" + payload +
        ", title='" + title + '\'' +
        ", prefix='" + prefix + '\'' +
        '}';
  }
}

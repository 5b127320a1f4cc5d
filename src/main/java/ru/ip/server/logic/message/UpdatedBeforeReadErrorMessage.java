/*
 * Extends ErrorMessage with the user name and two timestamps, crrUpdatedTime and oldUpdatedTie,
 * copied from an UpdatedBeforeReadException when the message is built.
 */
package ru.ip.server.logic.message;

import java.sql.Timestamp;

import ru.ip.server.exception.UpdatedBeforeReadException;

public final class UpdatedBeforeReadErrorMessage extends ErrorMessage {
  private final String userName;
  private final Timestamp crrUpdatedTime;
  private final Timestamp oldUpdatedTie;

  public UpdatedBeforeReadErrorMessage(UpdatedBeforeReadException e) {
    super(e);
    this.userName = e.getUserName();
    this.crrUpdatedTime = e.getCrrUpdatedTime();
    this.oldUpdatedTie = e.getOldUpdatedTie();
  }

  public String getUserName() {
    return userName;
  }

  public Timestamp getCrrUpdatedTime() {
    return crrUpdatedTime;
  }

  public Timestamp getOldUpdatedTie() {
    return oldUpdatedTie;
  }


  /**
   * Lists only the user name and the two timestamps; the error text and class kept by ErrorMessage
   * are left out.
   */
  @Override
  public String toString() {
    return "UpdatedBeforeReadErrorMessage{" +
        "userName='" + userName + '\'' +
        ", crrUpdatedTime=" + crrUpdatedTime +
        ", oldUpdatedTie=" + oldUpdatedTie +
        '}';
  }
}

/*
 * Prepares outgoing email records on insert by resetting their delivery state; the update and
 * after-insert hooks are empty.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.email.SendEmailStatus;
import ru.ip.server.utils.CommonUtils;

@SystemTableName(name="EmailOut")
public class EmailOutSystemLogic implements SystemLogicInterface
{
  public static final String SENT_STATUS_FIELD = "SENTSTATUS";
  public static final String EXPIRATION_TIME_FIELD = "EXPIRATIONTIME";
  public static final String TO_ADDRESSES_FIELD = "TOADDRESSES";
  public static final String CC_ADDRESSES_FIELD = "CCADDRESSES";
  public static final String SUBJECT_FIELD = "SUBJECT";
  public static final String BODY_FIELD = "BODY";
  public static final String ATTACHMENT_IDS_FIELD = "ATTACHMENTIDS";
  public static final String RETRY_COUNT_FIELD = "RETRYCOUNT";
  public static final String SENT_TIME_FIELD = "SENTTIME";
    
  @Override
  public void beforeInsert(EntityDTO entityDTO)
  {
    // Retry count and status are set unconditionally, so every new record starts with 0 retries
    // and status NEW, whatever the caller supplied.
    entityDTO.set(RETRY_COUNT_FIELD, 0);
    entityDTO.set(SENT_STATUS_FIELD, SendEmailStatus.NEW.getName());
    // Expiration time defaults to the moment of insertion only when no value was given.
    entityDTO.setIfEmpty(EXPIRATION_TIME_FIELD, CommonUtils.getCurrentTimestamp());
  }

  @Override
  public void afterInsert(EntityDTO entityDTO)
  {
    
  }

  @Override
  public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO)
  {
    
  }

  @Override
  public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO)
  {
    
  }

}

/*
 * Fills defaults for a DisplayUserSubscription record on insert and update, then requires a
 * displayId; the after hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.presentation.DisplayUserSubscriptionDeliveryType;
import ru.ip.server.utils.ContextUtils;

/**
 * DisplayUserSubscriptionSystemLogic represents logic related to DisplayUserSubscription entity table.
 */
@SystemTableName(name = "DisplayUserSubscription")
public class DisplayUserSubscriptionSystemLogic implements SystemLogicInterface {

  @Override
  public void beforeInsert(EntityDTO entityDTO) {
    beforeSave(entityDTO);    
  }

  @Override
  public void afterInsert(EntityDTO entityDTO) {    
  }

  @Override
  public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
    beforeSave(entityDTO);
  }

  @Override
  public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

  }

  private void beforeSave(EntityDTO entityDTO) {
    // Defaults apply only to empty fields: the current user, delivery type SCHSDULED, an interval
    // of 7 * 24 * 60 = 10080, delivery day 1 and time 10:00:00.
    entityDTO.setIfEmpty("userId", ContextUtils.getCurrentUserId());
    entityDTO.setIfEmpty("deliveryType", DisplayUserSubscriptionDeliveryType.SCHSDULED);
    entityDTO.setIfEmpty("deliveryInterval", 7 * 24 * 60);
    entityDTO.setIfEmpty("deliveryDay", 1);    
    entityDTO.setIfEmpty("deliveryTime", "10:00:00");
    // The displayId check runs after the defaults, so a rejected record has still been given them.
    if (entityDTO.isFieldEmpty("displayId")) {
      throw new ValidationException("Укажите отчет");
    }
  }
}

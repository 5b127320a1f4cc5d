/*
 * Validates and completes DisplayRelation records, which link a parent display settings record to
 * a dependent one. Insert and update run the same checks in beforeSave and then
 * DisplayUtils.beforeSaveSetDSRelationFields, because beforeUpdate delegates to beforeInsert.
 * After either save, afterSave can add a warning but does not reject the record.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * DisplayRelationSystemLogic represents logic related to DisplayRelation entity table.
 */
@SystemTableName(name = "DisplayRelation")
public class DisplayRelationSystemLogic implements SystemLogicInterface
{
  public static final String PARENT_DISPLAY_SETTINGS_ID_FIELD = "parentDisplaySettingsId";
  public static final String DEPEND_DISPLAY_SETTINGS_ID_FIELD = "dependDisplaySettingsId";

  @Override
  public void beforeInsert(EntityDTO entityDTO)
  {
    beforeSave(entityDTO);
    DisplayUtils.beforeSaveSetDSRelationFields(entityDTO);
  }

  @Override
  public void afterInsert(EntityDTO entityDTO)
  {
    afterSave(entityDTO);
  }

  @Override
  public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord)
  {
    // Delegating to beforeInsert gives an update the same validation and the same DisplayUtils
    // step as an insert; oldRecord is not consulted.
    beforeInsert(entityDTO);
  }

  @Override
  public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord)
  {
    afterSave(entityDTO);
  }

  private void beforeSave(EntityDTO entityDTO)
  {
    Integer parentDisplayId = entityDTO.getAsInteger(PARENT_DISPLAY_SETTINGS_ID_FIELD);
    Integer dependDisplayId = entityDTO.getAsInteger(DEPEND_DISPLAY_SETTINGS_ID_FIELD);
    // Both ids are required and must differ, so a relation from display 5 to display 5 is rejected
    // before any cache lookup happens.
    if (parentDisplayId == null)
    {
      throw new ValidationException("Parent display Id can't be null");
    }
    if (dependDisplayId == null)
    {
      throw new ValidationException("Depend display Id can't be null");
    }
    if (CommonUtils.isSame(parentDisplayId, dependDisplayId))
    {
      throw new ValidationException("Parent and Depend display Ids can't be same!");
    }
    
    // Only when the nested-list flag is set (a null flag counts as false) are both displays read
    // from the cache, and both must have a list view type or the save fails.
    if(entityDTO.getAsBooleanNullSub("isExpandableListItems", false)) {
      DisplayDescription parentDisplayDescription = CacheManager.getInstance().getDisplayDescription(parentDisplayId);
      DisplayDescription dependDisplayDescription = CacheManager.getInstance().getDisplayDescription(dependDisplayId);
      
      if(!ViewType.isListType(parentDisplayDescription.getViewType()) || !ViewType.isListType(dependDisplayDescription.getViewType())) {
        throw new ValidationException("Флаг 'Вложенный список' может быть применен только для настроек отображения списка записей.");
      }
    }
  }
  
  private void afterSave(EntityDTO entityDTO)
  {
    if(entityDTO.getAsBooleanNullSub("isExpandableListItems", false)) {
      // Counts active DisplayRelationEntry rows whose displaySettingsRelationId is this record's
      // id. With none, a warning is added to the context, but the saved record stands.
      Integer entryCount = QueryUtils.select().from("DisplayRelationEntry").where("displaySettingsRelationId=:_rel_id and isActive=1")
          .bind("_rel_id", entityDTO.getId()).getCount();
      if(entryCount == 0) {
        ContextUtils.addMessage("Для настройки вложенного списка необходимо добавить хотя бы одну запись меппинга полей.", MessageType.WARNING);
      }
    }
    
  }

}

package ru.ip.server.logic.system;

import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "DisplayUserSettings")
public class DisplayUserSettingsLogic implements SystemLogicInterface
{

  @Override
  public void beforeInsert(EntityDTO entityDTO)
  {
    checkDuplicates(entityDTO);
  }

  @Override
  public void afterInsert(EntityDTO entityDTO)
  {
  }

  @Override
  public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO)
  {
    checkDuplicates(entityDTO);
  }

  @Override
  public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO)
  {
  }

  private void checkDuplicates(EntityDTO entityDTO)
  { 
    // Without favorites metadata no duplicate check is made at all.
    if (!DisplayUserSettings.hasFavoritesMetadata())
      return;
    
    // A null isFavorites is treated as false, matching the coalesce in the query.
    Boolean isFavorites = entityDTO.getAsBooleanNullSub("isFavorites", false);
    if(isFavorites) {
      String displayName = entityDTO.getAsString("displayName");
      if (CommonUtils.isEmpty(displayName))
        throw new ValidationException("Display name is empty");
      // Favorites are unique per user by display name, so an empty name is rejected first.
      checkDuplicatesByField(entityDTO, "displayName", displayName, isFavorites);
      
    } else {
      // Plain settings are unique per user by display id.
      checkDuplicatesByField(entityDTO, "displayId", entityDTO.getAsInteger("displayId"), isFavorites);
    }
  }

  /**
   *  Checks the presence of duplicate records.<br>
   * Condition by which we restrict adding a record:<br>
   *  the same userId and the same isFavorites is present<br>
   *  For isFavorites = true -- by the same displayName<br>
   *  For isFavorites = false -- by the same displayId<br>
   * 
   * @param entityDTO
   * @param fieldName name of column to compare values 
   * @param fieldValue value of column to find
   * @param isFavorites isFavorites parameter value
   * 
   */
  private void checkDuplicatesByField(EntityDTO entityDTO, String fieldName, Object fieldValue, Boolean isFavorites)
  {
    // fieldName is concatenated into the SQL text; only the constant names passed by
    // checkDuplicates reach it.
    String whereQuery = "userId = :userid and coalesce(isFavorites, 0) = :isfav and " + fieldName + " = :fieldvalue";
    SimpleQuery query = QueryUtils.select().from("DisplayUserSettings");
    // On update the record's own row is excluded so it is not counted as its own duplicate.
    if(entityDTO.getKeyValue() != null) {
      whereQuery += " and displayUserSettingsId <> :dusid"; 
      query.bind("dusid", entityDTO.getKeyValue());
    }
    Integer duplicatesCount = query
        .where(whereQuery)
        .bind("userid", ContextUtils.getCurrentUserId())
        .bind("isfav", isFavorites ? 1 : 0)
        .bind("fieldvalue", fieldValue).getCount();
    if (duplicatesCount > 0)
    {
      throw new ValidationException("There is display user settings with the same " + fieldName);
    }
  }

}

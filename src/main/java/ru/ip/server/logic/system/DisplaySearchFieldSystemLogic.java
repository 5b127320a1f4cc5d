/*
 * Normalises and defaults a DisplaySearchField record before it is saved, and keeps the owning
 * display's search form in step afterwards. Before insert or update, the dependFieldCalculation
 * script is validated and beforeSave fills derived and default values from the parent Display.
 * After a save, the search form definition for displaySettingsId may be rebuilt and
 * defaultValueCalculation is checked. After a delete, the Display's search form is updated.
 */
package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.FormUtils2;
import ru.ip.server.utils.QueryUtils;

/**
 * DisplaySearchFieldSystemLogic represents logic related to DisplaySearchField entity table.
 */
@SystemTableName(name = "DisplaySearchField")
public class DisplaySearchFieldSystemLogic implements SystemLogicInterface
{
  private static final Log log = Log.getLogger(DisplaySearchFieldSystemLogic.class.getName());
  
  public static final String FIELD_FORMAT_ID_FIELD = "fieldFormatId";
  public static final String FIELD_NAME_FIELD = "fieldName";
  public static final String DISPLAY_SETTINGS_ID_FIELD = "displaySettingsId";
  public static final String FIELD_TYPE_FIELD = "fieldType";

  @Override
  public void beforeInsert(EntityDTO fieldRecord)
  {
    // The script is validated before beforeSave changes the record, so validation sees fieldName
    // and the other values as they were submitted.
    validateJavaCodeFields(fieldRecord);
    beforeSave(fieldRecord);
  }

  @Override
  public void afterInsert(EntityDTO fieldRecord)
  {
    // An inactive field does not trigger a rebuild on insert; the skip is only logged.
    if (fieldRecord.isActive())
    {
      FormUtils2.updateSearchFormDefinition(fieldRecord.getAsInteger(DISPLAY_SETTINGS_ID_FIELD));
    }
    else
    {
      log.info("DisplaySearchField " + fieldRecord.getKeyValue() + " " + fieldRecord.getAsString(FIELD_NAME_FIELD)
          + " is not active. Skip updating parent Display");
    }
    
    // Any exception from validating the default value calculation is caught and becomes a warning
    // message, so a faulty expression does not make the hook fail after the record is stored.
    try
    {
      JavaCodeValidator.validateDefaultValueCalculation(fieldRecord.getTableName(), 
          fieldRecord.getId(), fieldRecord.getAsString("defaultValueCalculation"));
    }
    catch (Exception e)
    {            
      ContextUtils.addMessage("Поле поиска " + fieldRecord.getId() + " содержит ошибку в вычислении по умолчанию (см сообщения).", MessageType.WARNING);
    }
  }

  @Override
  public void beforeUpdate(EntityDTO fieldRecord, EntityDTO oldRecord)
  {
    beforeInsert(fieldRecord);
  }

  @Override
  public void afterUpdate(EntityDTO fieldRecord, EntityDTO oldRecord)
  {
    // The form is rebuilt only when isActive or isVisible changed between the old and new record,
    // with a null isVisible counted as false. An update that only changes the caption or sort
    // order leaves the form as it was.
    if(!CommonUtils.isSame(fieldRecord.isActive(), oldRecord.isActive())
        || !CommonUtils.isSame(fieldRecord.getAsBooleanNullSub("isVisible", false), oldRecord.getAsBooleanNullSub("isVisible", false)))
    {
      FormUtils2.updateSearchFormDefinition(fieldRecord.getAsInteger(DISPLAY_SETTINGS_ID_FIELD));
    }
    
    try
    {
      JavaCodeValidator.validateDefaultValueCalculation(fieldRecord.getTableName(), 
          fieldRecord.getId(), fieldRecord.getAsString("defaultValueCalculation"));
    }
    catch (Exception e)
    {            
      ContextUtils.addMessage("Поле поиска " + fieldRecord.getId() + " содержит ошибку в вычислении по умолчанию (см сообщения).", MessageType.WARNING);
    }
  }

  @Override
  public void afterDelete(EntityDTO fieldRecord)
  {
    // Deletion loads the Display record by displaySettingsId and passes it to
    // updateDisplaySearchForm, unlike the insert and update paths, which pass only the id.
    FormUtils2.updateDisplaySearchForm(QueryUtils.getRecordById("Display", fieldRecord.getAsInteger(DISPLAY_SETTINGS_ID_FIELD)));
  }

  private void validateJavaCodeFields(EntityDTO fieldRecord)
  {
    JavaCodeValidator.builtClassAndValidateScript(fieldRecord, "dependFieldCalculation", "Object", "defaultValue", null);
  }

  private void beforeSave(EntityDTO entityDTO)
  {
    // The parent Display must exist. Its workspace is copied onto the field on every save,
    // replacing any value the record carried.
    EntityDTO ds = QueryUtils.getRecordById("Display", entityDTO.getAsInteger(DISPLAY_SETTINGS_ID_FIELD));
    if (CommonUtils.isEmpty(ds))
    {
      throw new ServerException("Экран с кодом " + entityDTO.getAsInteger(DISPLAY_SETTINGS_ID_FIELD) + " не найден.");
    }
    
    String fieldName = entityDTO.getAsString(FIELD_NAME_FIELD);
    // The name is stored through CommonUtils.toSystemCase, but the default caption below is
    // derived from the name as entered, before this conversion.
    entityDTO.set(FIELD_NAME_FIELD, CommonUtils.toSystemCase(fieldName));
    
    // set Display Name if empty
    if (entityDTO.isFieldEmpty(FieldNameConstants.DISPLAY_NAME))
    {
      entityDTO.set(FieldNameConstants.DISPLAY_NAME, CommonUtils.camelCaseToCaption(fieldName));
    }
    
    // set workspace
    entityDTO.set(FieldNameConstants.WORKSPACE_ID, ds.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    
    // The field type is taken from the cached FieldFormat named by fieldFormatId only when the
    // record does not already carry one.
    if (entityDTO.isFieldEmpty(FIELD_TYPE_FIELD))
    {
      FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(entityDTO.getAsInteger(FIELD_FORMAT_ID_FIELD));
      entityDTO.setIfEmpty(FIELD_TYPE_FIELD, fFormat.getFieldType());
    }
    
    // These defaults apply only where the field is empty, so by default a new field is active and
    // visible, not an array, not required and not recalculatable.
    entityDTO.setIfEmpty("sortOrder", SearchField.DEFAULT_SORT_ORDER);
    entityDTO.setIfEmpty("isActive", true);
    entityDTO.setIfEmpty("isVisible", true);
    entityDTO.setIfEmpty("isArray", false);
    entityDTO.setIfEmpty("isRequired", false);
    entityDTO.setIfEmpty("isRecalculatable", false);
  }
}

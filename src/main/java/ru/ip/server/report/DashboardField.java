/*
 * Holds one dashboard field row, resolving its data type once at construction and its default
 * value on each request. The constructor copies the columns named by the public constants and
 * converts the field name to system case for map lookup. It takes the type from the cached field
 * format and falls back to STRING. getDefaultValue either returns the stored literal or runs the
 * calculation script, then casts the result to that type.
 */
package ru.ip.server.report;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class DashboardField
{
  public static final String DASHBOARD_TYPE_ID = "dashboardTypeId";
  public static final String FIELD_NAME = "fieldName";
  public static final String DISPLAY_NAME = "displayName";
  public static final String FIELD_FORMAT_ID = "fieldFormatId";
  public static final String DEFAULT_VALUE = "defaultValue";
  public static final String DEFAULT_VALUE_CALCULATION = "defaultValueCalculation";
  public static final String IS_REQUIRED = "isRequired";

  private final Integer dashboardFieldId;
  private final Integer dashboardTypeId;
  private final String fieldName;
  private final String displayName;
  private final Integer fieldFormatId;
  /**
   * Not final because it is assigned conditionally from the field format and then replaced by
   * STRING when no type was found.
   */
  private SystemDataType sdt;
  private final String defaultValue;
  private final String defaultValueCalculation;
  private final Boolean isArray;
  private final Boolean isActive;
  /**
   * Fixed to true for every field; no column is read for it.
   */
  private final Boolean isVisible = true;
  private final Boolean isRequired;
  private final String shortName;

  public DashboardField(EntityDTO dfDTO)
  {
    this.dashboardFieldId = dfDTO.getKeyValue();
    this.dashboardTypeId = dfDTO.getAsInteger(DASHBOARD_TYPE_ID);
    this.fieldName = CommonUtils.toSystemCase(dfDTO.getAsString(FIELD_NAME));
    this.displayName = dfDTO.getAsString(DISPLAY_NAME);
    this.shortName = dfDTO.getShortName();
    this.fieldFormatId = dfDTO.getAsInteger(FIELD_FORMAT_ID);
    this.defaultValue = dfDTO.getAsString(DEFAULT_VALUE);
    this.defaultValueCalculation = dfDTO.getAsString(DEFAULT_VALUE_CALCULATION);
    // getAsBooleanNullSub is given false as the fallback, so isRequired, and isArray filled the
    // same way, get false when the column is null.
    this.isRequired = dfDTO.getAsBooleanNullSub(IS_REQUIRED, false);

    if (!CommonUtils.isEmpty(this.fieldFormatId))
    {
      FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(this.fieldFormatId);
      if (!CommonUtils.isEmpty(fFormat))
      {
        this.sdt = fFormat.getSystemDataType();
      }
    }
    this.sdt = CommonUtils.emptySub(this.sdt, SystemDataType.STRING);

    this.isActive = dfDTO.isActive();
    this.isArray = dfDTO.getAsBooleanNullSub("isArray", false);
  }

  public Integer getDashboardFieldId()
  {
    return dashboardFieldId;
  }

  public Integer getDashboardTypeId()
  {
    return dashboardTypeId;
  }

  public String getFieldName()
  {
    return fieldName;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getShortName()
  {
    return shortName;
  }

  public Integer getFieldFormatId()
  {
    return fieldFormatId;
  }

  /**
   * The calculation runs on every call with a fresh ServerDTO, so a calculated default can differ
   * between calls. A non-empty calculation overrides defaultValue entirely, and either result is
   * passed to CastUtils.toType with the resolved type.
   */
  public Object getDefaultValue()
  {
    Object defValue = this.defaultValue;
    if (!CommonUtils.isEmpty(this.defaultValueCalculation))
    {
      defValue = JavaInterpreter.evalBase(this.defaultValueCalculation, new ServerDTO(), "defaultValue");
    }
    return CastUtils.toType(defValue, this.sdt);
  }

  public String getDefaultValueCalculation()
  {
    return defaultValueCalculation;
  }

  public Boolean isActive()
  {
    return isActive;
  }

  public Boolean isVisible()
  {
    return isVisible;
  }

  public Boolean isRequired()
  {
    return isRequired;
  }

  public Boolean isArray()
  {
    return isArray;
  }
}

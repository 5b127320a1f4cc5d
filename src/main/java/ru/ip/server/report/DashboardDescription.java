/*
 * Builds an in-memory description of one dashboard type from its database record. Scalar settings
 * are copied from the record, and then the active dashboard fields and active display relations
 * for the same id are queried and indexed by name. An instance starts either from an id, which
 * fetches the record first, or from an already loaded record. Both paths end in setContents, so
 * every query runs once, at construction. Accessors return the stored values and the live maps
 * without copying.
 */
package ru.ip.server.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DashboardDisplayRelation;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DashboardDescription
{

  private Integer dashboardTypeId;
  private String dashboardName;
  private String shortName;
  private String displayName;
  /**
   * Keyed by the system-case field name produced by DashboardField, which is why getDashboardField
   * converts its argument the same way.
   */
  private final Map<String, DashboardField> fieldMap = new HashMap<>();
  private final Map<String, DashboardDisplayRelation> displayRelationMap = new HashMap<>();
  private String baseFormDefinition;
  private String baseFormDefinitionTmp;
  private String searchFormDefinition;
  private String linkToObject;
  private Integer workspaceId;
  private String displayNameTemplate;


  /**
   * Fetches the DASHBOARDTYPE record by id; if that yields null, setContents rejects it with
   * IllegalArgumentException.
   */
  public DashboardDescription(Integer dashboardTypeId)
  {

    setContents(QueryUtils.getRecordById(EntityNameConstants.DASHBOARDTYPE, dashboardTypeId));

  }


  public DashboardDescription(EntityDTO dtDTO)
  {
    setContents(dtDTO);
  }


  private void setContents(EntityDTO dashboardTypeDTO)
  {

    if (dashboardTypeDTO == null)
    {
      throw new IllegalArgumentException("DashboardDescriptionDTO can't be null");
    }

    // The record key becomes the id bound into both child queries below, so the loaded fields and
    // relations belong to this record.
    this.dashboardTypeId = dashboardTypeDTO.getKeyValue();
    this.dashboardName = dashboardTypeDTO.getAsString("dashboardName");
    this.shortName = dashboardTypeDTO.getAsString(FieldNameConstants.SHORT_NAME);
    this.displayName = dashboardTypeDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
    this.baseFormDefinition = dashboardTypeDTO.getAsString("baseFormDefinition");
    this.baseFormDefinitionTmp = dashboardTypeDTO.getAsString("baseFormDefinitionTmp");
    this.searchFormDefinition = dashboardTypeDTO.getAsString("searchFormDefinition");
    this.linkToObject = dashboardTypeDTO.getAsString("linkToObject");
    this.workspaceId = dashboardTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
    // CommonUtils.emptySub is given displayName as the substitute, so a record without its own
    // template uses the display name.
    this.displayNameTemplate = CommonUtils.emptySub(dashboardTypeDTO.getAsString("displayNameTemplate"), this.displayName);
    List<EntityDTO> dFields = QueryUtils.select().from("DASHBOARDFIELD")
                                        .where("isActive=1 and dashboardTypeId=:dbtid")
                                        .bind("dbtid", this.dashboardTypeId)
                                        .getRecordList();

    for (EntityDTO dFieldDTO : dFields)
    {
      DashboardField dField = new DashboardField(dFieldDTO);
      // HashMap.put keeps the last row when two active fields share a name after case conversion.
      fieldMap.put(dField.getFieldName(), dField);
    }

    List<EntityDTO> displayRelationList = QueryUtils.select().from("DashboardDisplayRelation")
                                                    .where("dashboardId=:dbtid and isActive=1")
                                                    .bind("dbtid", this.dashboardTypeId)
                                                    .getRecordList();

    for (EntityDTO displayRelation : displayRelationList)
    {
      DashboardDisplayRelation ddr = new DashboardDisplayRelation(displayRelation);
      // Relations are keyed by view name; for duplicate view names, only the last row returned is
      // kept.
      displayRelationMap.put(ddr.getViewName(), ddr);
    }

  }


  public Integer getDashboardTypeId()
  {
    return dashboardTypeId;
  }

  public String getDashboardName()
  {
    return dashboardName;
  }

  public String getShortName()
  {
    return shortName;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getLinkToObject()
  {
    return linkToObject;
  }

  public Integer getWorkspaceId()
  {
    return workspaceId;
  }

  public Map<String, DashboardField> getFieldMap()
  {
    return fieldMap;
  }

  /**
   * Normalizes the requested name so callers may pass any case. Returns null when no active field
   * has that name.
   */
  public DashboardField getDashboardField(String fieldName)
  {
    return fieldMap.get(CommonUtils.toSystemCase(fieldName));
  }

  public Map<String, DashboardDisplayRelation> getDisplayRelationMap()
  {
    return displayRelationMap;
  }

  public String getBaseFormDefinition()
  {
    return baseFormDefinition;
  }

  public String getBaseFormDefinitionTmp()
  {
    return baseFormDefinitionTmp;
  }

  public String getSearchFormDefinition()
  {
    return searchFormDefinition;
  }

  public String getDisplayNameTemplate()
  {
    return displayNameTemplate;
  }
}

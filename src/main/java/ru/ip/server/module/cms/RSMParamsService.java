/*
 * Recalculates and saves the parameters of one CMDB item and then of each item above it in the
 * relation tree. Two context environment variables hold the root type and id while the run is in
 * progress. updateCIParamsTree sets them, runs updateCIParams for the start item and for each
 * upper relation that CIRelationUtils returns, and then creates an incident if no root incident id
 * is recorded yet. A call made while both keys are set returns at once without doing anything.
 */
package ru.ip.server.module.cms;

import java.util.List;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class RSMParamsService {

  private static final Log log = Log.getLogger(RSMParamsService.class.getName());

  private static final String RSM_PARAMS_TREE_ROOT_CI_TYPE_ID = "RSM_PARAMS_TREE_ROOT_CI_TYPE_ID";

  private static final String RSM_PARAMS_TREE_ROOT_CI_ID = "RSM_PARAMS_TREE_ROOT_CI_ID";

  /**
   * Расчет параметров для cMDB-объекта и всех вышестоящих объектов по дереву связей.
   */
  public void updateCIParamsTree(Integer ciTypeId, Integer ciId) {
    // Both root keys are set only while an outer updateCIParamsTree is running, so a nested call,
    // for example one triggered from a parameter recalculation, stops here instead of walking the
    // tree again.
    if (hasRSMContext()) {
      log.info("Skip updateCIParamsTree for ciTypeId=" + ciTypeId + " and ciId=" + ciId + ": Context RSM vars have already been set.");
      return; //избегаем рекурсии
    }
    log.info("Start updateCIParamsTree for ciTypeId=" + ciTypeId + " and ciId=" + ciId);
    setRSMContext(ciTypeId, ciId);
    try {
      updateCIParams(ciTypeId, ciId);

      List<EntityDTO> upRelationsTree = CIRelationUtils.getUpRelationsTree(ciTypeId, ciId);
      // The start item is recalculated first, then each upper item in the order the relation tree
      // lists them, so an upper item sees its lower items' saved values.
      for (EntityDTO relation : upRelationsTree) {
        updateCIParams(relation.getAsInteger("uptype"), relation.getAsInteger("upci"));
      }
      log.info("Stop updateCIParamsTree for ciTypeId=" + ciTypeId + " and ciId=" + ciId);

      //Признак создания инцидента
      if (CommonUtils.isEmpty(ContextUtils.getEnvironmentVar("IM_RSM_ROOT_INCIDENT_ID"))) {
        Integer incidentId = RSMUtils.createIncidentByRSMHealthLog();
        ContextUtils.setEnvironmentVar("IM_RSM_ROOT_INCIDENT_ID", incidentId);
      }
    } finally {
      // Runs even if a recalculation or the incident creation throws, so the root keys are always
      // cleared.
      cleanupRSMContext();
    }
  }

  public void updateCIParams(Integer ciTypeId, Integer ciId) {
    log.info("Update params for tree item ciTypeId: " + ciTypeId + ", ciId: " + ciId);
    // Each call builds a fresh CI object, recalculates its parameters and then persists only those
    // that changed.
    CI ci = new CI(ciTypeId, ciId);
    ci.recalculateParameters();
    ci.saveChangedParams();
  }

  private boolean hasRSMContext() {
    // Both keys must be non-empty, so a context where only one of them is set counts as having no
    // run in progress.
    return !CommonUtils.isEmpty(ContextUtils.getEnvironmentVar(RSM_PARAMS_TREE_ROOT_CI_TYPE_ID))
        && !CommonUtils.isEmpty(ContextUtils.getEnvironmentVar(RSM_PARAMS_TREE_ROOT_CI_ID));
  }

  private void setRSMContext(Integer ciTypeId, Integer ciId) {
    ContextUtils.setEnvironmentVar(RSM_PARAMS_TREE_ROOT_CI_TYPE_ID, ciTypeId);
    ContextUtils.setEnvironmentVar(RSM_PARAMS_TREE_ROOT_CI_ID, ciId);
  }

  private void cleanupRSMContext() {
    ContextUtils.setEnvironmentVar(RSM_PARAMS_TREE_ROOT_CI_TYPE_ID, null);
    ContextUtils.setEnvironmentVar(RSM_PARAMS_TREE_ROOT_CI_ID, null);
  }

}

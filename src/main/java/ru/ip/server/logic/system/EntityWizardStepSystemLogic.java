/*
 * Hooks for the entity_wizard_step system table. Only deletion does any work: it removes the
 * step's dependent rows from two other tables. The insert and update hooks are empty.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "entity_wizard_step")
public class EntityWizardStepSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO record) { }

    @Override
    public void afterInsert(EntityDTO record) { }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) { }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {  }

    @Override
    public void afterDelete(EntityDTO record) {
        // delete transition log records by shortName and step states by key value
        QueryUtils.deleteRecords("wizardentitytransitionlog",
                "entity_wizard_shortname = '" + String.valueOf(record.getShortName()).replace("'", "''") + "'");
        // Single quotes are doubled so each value stays inside its SQL string literal. A null
        // value reaches the filter as the text null through String.valueOf.
        QueryUtils.deleteRecords("entity_wizard_step_state",
                "entity_wizard = '" + String.valueOf(record.getKeyValue()).replace("'", "''") + "'");
    }
}

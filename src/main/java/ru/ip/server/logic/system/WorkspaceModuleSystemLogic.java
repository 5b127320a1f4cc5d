/*
 * Logic for the WORKSPACEMODULE table whose insert and update hooks are all empty, so its rows are
 * saved with no extra checks or side effects.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

@SystemTableName(name = "WORKSPACEMODULE")
public class WorkspaceModuleSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO workspaceModuleDTO) {
    }

    @Override
    public void afterInsert(EntityDTO workspaceModuleDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO workspaceModuleDTO, EntityDTO oldRecord) {
    }

    @Override
    public void afterUpdate(EntityDTO workspaceModuleDTO, EntityDTO oldRecord) {
    }
}

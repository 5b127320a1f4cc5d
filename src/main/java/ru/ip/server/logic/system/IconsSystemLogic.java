/*
 * Handler registered for the icons system table. Its insert, update and delete hooks are all
 * empty, so saving or deleting an icon triggers no extra work here.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

/**
 * Логика для системной таблицы Icons
 */
@SystemTableName(name = "icons")
public class IconsSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
    }

    @Override
    public void afterDelete(EntityDTO entityDTO) {
    }

}

/*
 * Declares the hooks that run before and after a record is inserted, updated or deleted; update
 * hooks also receive the previous record, and init and both delete hooks default to doing nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

public interface SystemLogicInterface {
    default void init(EntityDTO entityDTO) {
    }

    void beforeInsert(EntityDTO entityDTO);

    void afterInsert(EntityDTO entityDTO);

    void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO);

    void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO);

    default void beforeDelete(EntityDTO entityDTO){}

    default void afterDelete(EntityDTO entityDTO){}
}

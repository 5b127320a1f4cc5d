/*
 * Publishes a change to KafkaUtils after every insert, update and delete of an AccessGroupUser
 * row; the before-hooks add nothing. The first argument is the old state and the second the new
 * one, so insert sends (null, new), update sends (old, new) and delete sends (deleted, null).
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.KafkaUtils;

@SystemTableName(name = "AccessGroupUser")
public class AccessGroupUserSystemLogic implements SystemLogicInterface {
    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        KafkaUtils.sendDeltaOfDataByGroupOfUser(null, entityDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        KafkaUtils.sendDeltaOfDataByGroupOfUser(oldRecord, entityDTO);
    }

    @Override
    public void beforeDelete(EntityDTO entityDTO) {
        SystemLogicInterface.super.beforeDelete(entityDTO);
    }

    @Override
    public void afterDelete(EntityDTO entityDTO) {
        // The interface's default delete handling runs before the delta is sent.
        SystemLogicInterface.super.afterDelete(entityDTO);
        KafkaUtils.sendDeltaOfDataByGroupOfUser(entityDTO, null);
    }
}

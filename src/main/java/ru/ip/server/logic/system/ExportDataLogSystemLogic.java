/*
 * Before each exportdatalog row is saved, stamps it with the current user's id, login name and IP
 * address, all taken from the request context. The other hooks are empty, so later updates keep
 * the values set on insert.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.ContextUtils;

@SystemTableName(name = "exportdatalog")
public class ExportDataLogSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO record) {
        record.set("userid", ContextUtils.getCurrentUserId());
        record.set("loginName", ContextUtils.getCurrentUserLogin());
        record.set("ipaddress", ContextUtils.getIpAddress());
    }

    @Override
    public void afterInsert(EntityDTO record) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

}

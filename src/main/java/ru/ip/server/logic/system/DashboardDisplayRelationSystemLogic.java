/*
 * Passes dashboard display relation records to DashboardTypeUtils: after each insert and each
 * update the saved record goes to the matching utility method, while the before hooks leave the
 * record unchanged.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.DashboardTypeUtils;

@SystemTableName(name = "DashboardDisplayRelation")
public class DashboardDisplayRelationSystemLogic implements SystemLogicInterface {
	@Override
	public void beforeInsert(EntityDTO entityRecord) {

	}

	@Override
	public void afterInsert(EntityDTO entityRecord) {
		DashboardTypeUtils.afterAddDashboardDisplayRelation(entityRecord);
	}

	@Override
	public void beforeUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {

	}

	@Override
	public void afterUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
		DashboardTypeUtils.afterUpdateDashboardDisplayRelation(entityRecord);
	}
}

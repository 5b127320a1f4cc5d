/*
 * Implements every SystemLogicInterface hook as a no-op, so records handled by it are saved
 * without extra checks or changes.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

public class DefaultSystemLogic implements SystemLogicInterface {
	@Override
	public void beforeInsert(EntityDTO record) {
		
	}

	@Override
	public void afterInsert(EntityDTO record) {

	}

	@Override
	public void beforeUpdate(EntityDTO record, EntityDTO oldRecord) {
		
	}

	@Override
	public void afterUpdate(EntityDTO record, EntityDTO oldRecord) {
		
	}
}

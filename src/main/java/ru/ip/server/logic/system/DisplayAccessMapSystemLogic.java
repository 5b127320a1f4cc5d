/*
 * Checks display access map records before insert and update: the referenced display must exist,
 * its workspace id is copied onto the record, and the record's code is then validated by
 * JavaCodeValidator.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "displayaccessmap")
public class DisplayAccessMapSystemLogic implements SystemLogicInterface {
	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		beforeSaveLogic(entityDTO);
		JavaCodeValidator.validateDisplayAccessMapCode(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {

	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
		beforeInsert(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

	}

	/**
	 * Throws a ValidationException when displayId is null or no display has that id. Otherwise
	 * workspaceId is overwritten with the display's value, so a value sent by the caller is not
	 * kept.
	 */
	public void beforeSaveLogic(EntityDTO entityDTO) {
		if (entityDTO.getAsInteger("displayId") == null) {
			throw new ValidationException("displayId can't be null");
		}

		EntityDTO display = QueryUtils.getRecordById(EntityNameConstants.DISPLAY_ID,
			entityDTO.getAsInteger("displayId"));
		if (CommonUtils.isEmpty(display)) {
			throw new ValidationException(
				"Display with displayId=" + entityDTO.getAsInteger("displayId") + " not found");
		}
		entityDTO.set(FieldNameConstants.WORKSPACE_ID, display.getAsInteger(FieldNameConstants.WORKSPACE_ID));
	}
}

/*
 * Before insert and update, checks the dependfieldcalculation script of a display relation entry
 * and then lets DisplayUtils set the entry's derived fields; the after hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.DisplayUtils;

@SystemTableName(name = "DisplayRelationEntry")
public class DisplayRelationEntrySystemLogic implements SystemLogicInterface {

	public static final String PARENT_DISPLAY_SETTINGS_ID_FIELD = "parentDisplaySettingsId";
	public static final String DEPEND_DISPLAY_SETTINGS_ID_FIELD = "dependDisplaySettingsId";

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		validateJavaCodeFields(entityDTO);
		DisplayUtils.beforeSaveSetDSRelationEntryFields(entityDTO);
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
	 * The script is checked as code returning Object under the name fieldValue, with the record
	 * available to it as an EntityDTO parameter named record.
	 */
	private void validateJavaCodeFields(EntityDTO entityDTO) {
		JavaCodeValidator.builtClassAndValidateScript(entityDTO, "dependfieldcalculation",
			"Object", "fieldValue", "EntityDTO record");
	}
}

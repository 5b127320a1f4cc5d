/*
 * Keeps dashboard search fields and their parent dashboard type in step. Before a save the field
 * name is put into system case. After insert, update and delete, the owning DashboardType's search
 * form definition is rebuilt or refreshed and written back, and after insert and update the
 * default value script is compiled and checked. The update hooks simply reuse the insert hooks.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.forms2.DashboardSearchForm;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "DASHBOARDFIELD")
public class DashboardFieldSystemLogic implements SystemLogicInterface {

	public static final String FIELD_FORMAT_ID_FIELD = "fieldFormatId";
	public static final String DASHBOARD_TYPE_ID = "dashboardTypeId";
	public static final String FIELD_NAME = "fieldName";
	public static final String DEFAULT_VALUE_CALCULATION = "defaultValueCalculation";
	private static final String DASHBOARD_TYPE_NOT_FOUND_ERROR_MESSAGE = "При изменении поля поиска 'DashboardType' с ID=%s не найден.";


	@Override
	public void beforeInsert(EntityDTO entityRecord) {
		entityRecord.set(FIELD_NAME, CommonUtils.toSystemCase(entityRecord.getAsString(FIELD_NAME)));
	}

	@Override
	public void afterInsert(EntityDTO entityRecord) {
		updateDashboardSearchFormDefinition(entityRecord);
		validateJavaCodeFields(entityRecord);
	}

	@Override
	public void beforeUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
		beforeInsert(entityRecord);
	}

	@Override
	public void afterUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
		afterInsert(entityRecord);
	}

	@Override
	public void afterDelete(EntityDTO entityRecord) {
		updateDashboardSearchFormDefinition(entityRecord);
	}

	/**
	 * Loads the dashboard type by dashboardTypeId and throws a ValidationException if none is
	 * found. With no stored definition, a new form is built from this field record; otherwise the
	 * stored JSON is parsed and its fields are refreshed from the dashboard's key. In both cases
	 * the result is saved with doUpdate.
	 */
	public void updateDashboardSearchFormDefinition(EntityDTO entityRecord) {
		EntityDTO dashboard = QueryUtils.select().from(EntityNameConstants.DASHBOARDTYPE)
			.whereId(entityRecord.getAsInteger(DASHBOARD_TYPE_ID)).getRecord();
		if (Boolean.TRUE.equals(CommonUtils.isEmpty(dashboard))) {
			throw new ValidationException(String.format(DASHBOARD_TYPE_NOT_FOUND_ERROR_MESSAGE, entityRecord.getAsInteger(DASHBOARD_TYPE_ID)));
		}
		if (dashboard.isFieldEmpty(DashboardTypeSystemLogic.SEARCH_FORM_DEFINITION)) {
			DashboardSearchForm dashboardSearchForm = new DashboardSearchForm(entityRecord);
			dashboard.set(DashboardTypeSystemLogic.SEARCH_FORM_DEFINITION, dashboardSearchForm.toJson());
			dashboard.doUpdate();
		} else {
			DashboardSearchForm dashboardSearchForm =
				new DashboardSearchForm(dashboard.getAsString(DashboardTypeSystemLogic.SEARCH_FORM_DEFINITION));
			dashboardSearchForm.refreshFields(dashboard.getKeyValue());
			dashboard.set(DashboardTypeSystemLogic.SEARCH_FORM_DEFINITION, dashboardSearchForm.toJson());
			dashboard.doUpdate();
		}
	}

	/**
	 * Checks the defaultValueCalculation script as code returning Object under the name
	 * defaultValue. It runs after the search form update, so the dashboard's doUpdate has already
	 * been called when the check runs.
	 */
	private void validateJavaCodeFields(EntityDTO entityRecord) {
		JavaCodeValidator.builtClassAndValidateScript(entityRecord,
			DEFAULT_VALUE_CALCULATION, Object.class.getSimpleName(), "defaultValue", null);
	}
}

/*
 * Prepares dashboard type records on insert and update through a shared beforeSave and, after an
 * insert only, passes the new id to DashboardTypeUtils. The SEARCH_FORM_DEFINITION field is also
 * read and rewritten by DashboardFieldSystemLogic when its fields change.
 */
package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.forms2.DashboardSearchForm;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DashboardTypeUtils;

@SystemTableName(name = "DashboardType")
public class DashboardTypeSystemLogic implements SystemLogicInterface {

	public static final String DASHBOARD_NAME_FIELD = "dashboardName";
	public static final String SEARCH_FORM_DEFINITION = "searchFormDefinition";
	public static final String BASE_FORM_DEFINITION_TMP = "baseFormDefinitionTmp";
	public static final String DISPLAY_NAME_TEMPLATE = "displayNameTemplate";

	@Override
	public void beforeInsert(EntityDTO entityRecord) {
		beforeSave(entityRecord);
	}

	@Override
	public void afterInsert(EntityDTO entityRecord) {
		DashboardTypeUtils.afterSaveDashboardType(entityRecord.getId());
	}

	@Override
	public void beforeUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
		beforeSave(entityRecord);
	}

	@Override
	public void afterUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {

	}

	/**
	 * On every save the dashboard name is normalised and put into system case, displayNameTemplate
	 * falls back to displayName, and an empty search form definition is built from this record's
	 * own values.
	 */
	void beforeSave(EntityDTO entityRecord) {
		entityRecord.setIfEmpty(DISPLAY_NAME_TEMPLATE, entityRecord.getAsString(FieldNameConstants.DISPLAY_NAME));
		entityRecord.set(DASHBOARD_NAME_FIELD, CommonUtils.toSystemCase(CommonUtils.normalizeName(
			entityRecord.getAsString(DASHBOARD_NAME_FIELD))));
		if (entityRecord.isFieldEmpty(SEARCH_FORM_DEFINITION)) {

			DashboardSearchForm dashboardSearchForm;
			dashboardSearchForm = new DashboardSearchForm(entityRecord);
			entityRecord.set(SEARCH_FORM_DEFINITION, dashboardSearchForm.toJson());
		}
	}
}

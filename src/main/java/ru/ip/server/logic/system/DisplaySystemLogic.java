/*
 * Validates and completes Display records (view settings tied to one table) around their save.
 * Before insert or update, baseSaveLogic first fills defaults from the referenced table's cached
 * description, such as table name, view name, titles and selection mode. The later steps read
 * those values: form definition JSON, the active-table check, embedded Java script checks, view
 * name uniqueness and per-view-type field checks. After the save, when the record has a key,
 * search field records are created for scheduler, search-selection and catalog views. The two
 * public static validators can also be called on their own.
 */
package ru.ip.server.logic.system;

import static ru.ip.server.utils.CommonUtils.isEmpty;
import static ru.ip.server.utils.CommonUtils.isSame;
import static ru.ip.server.utils.CommonUtils.toSystemCase;
import static ru.ip.server.utils.ContextUtils.getBooleanEnvVar;
import static ru.ip.server.utils.FormUtils2.refreshSearchFormsDefinition;
import static ru.ip.server.utils.ValidationUtils.checkFieldEmpty;
import static ru.ip.server.utils.ValidationUtils.validateSystemName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.WorkspaceAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants.EXCEL_EXPORT_VAR;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.DisplayDetailsFormDescription;
import ru.ip.server.logic.forms.DisplayListFormDescription;
import ru.ip.server.logic.forms.DisplaySearchFormDescription;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.forms2.FirstDetailsForm;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayAccessType;
import ru.ip.server.presentation.SelectionType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.rest.v2.service.CatalogDataService;
import ru.ip.server.support.ExceptionalTableUtils;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SearchFieldUtils;
import ru.ip.server.utils.SystemUtils;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "Display")
public class DisplaySystemLogic implements SystemLogicInterface {

    private static final Log log = Log.getLogger(DisplaySystemLogic.class.getName());

    /**
     * Column names of the Display record, read and written through EntityDTO getters and setters;
     * other classes can use them too, since they are public.
     */
    public static final String DETAILS_DISPLAY_ID_FIELD = "detailsDisplayId";
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String USAGE_TYPE_FIELD = "usageType";
    public static final String VIEW_NAME_FIELD = "viewName";
    public static final String DISPLAY_TYPE_FIELD = "displayType";
    public static final String SELECTION_TYPE_FIELD = "selectionType";

    public static final String BASE_FORM_DEFINITION = "baseFormDefinition";
    public static final String BASE_FORM_DEFINITION_TMP = "baseFormDefinitionTmp";
    public static final String PINNED_COLUMN_DEFINITION = "pinned_column_definition";

    public static final String SEARCH_FORM_DEFINITION = "searchFormDefinition";
    public static final String SEARCH_FORM_DEFINITION_TMP = "searchFormDefinitionTmp";
    public static final String DISPLAY_NAME_TEMPLATE_FIELD = "displayNameTemplate";
    public static final String TABLE_NAME_FIELD = "tableName";
    public static final String GROUP_BY_FIELDS = "groupByFields";
    public static final String ORDER_BY_FIELDS = "orderByFields";
    public static final String START_DATE_FIELD = "startDateField";
    public static final String END_DATE_FIELD = "endDateField";
    public static final String TITLE_FIELD = "titleField";
    public static final String SERIES_COLOR_FIELD = "seriesColorField";
    public static final String KEY_FIELD = "keyField";
    public static final String CALENDAR_ID_FIELD = "calendarId";
    public static final String DEFAULT_TIME_SCALE_FIELD = "defaultTimeScale";

    public static final String HIERARCHY_FIELD = "hierarchyField";

    /**
     * Script text for Excel export; it is compiled only while isExportOn is true and the text is
     * not empty.
     */
    public static final String EXCEL_DATA_HOLDER_CODE = "excel_dataHolder_code";
    /**
     * Script that computes a calendar id from the search fields, as an alternative to a fixed
     * calendarId value.
     */
    public static final String CALENDAR_ID_CALCULATION_FIELD = "calendarIdCalculation";

    public static final String NEWS_FEED_ID_CALCULATION_FIELD = "newsFeedIdCalculation";

    public static final String CALENDAR_START_DATE_CALCULATION_FIELD = "calendarStartDateCalculation";

    public static final String ACCESS_TYPE_FIELD = "accessType";

    public static final String IS_REPLICATED = "is_replicated";

    public static final String SECTIONS_TYPE = "sectionsType";

    public static final String IS_EXPANDED_LEGEND = "is_expanded_legend";

    public static final String IS_EXPORT_ON = "isExportOn";

    /**
     * baseSaveLogic must run first: it fills tableName, viewName, displayNameTemplate and
     * selectionType, and setFormDefinitions, validateViewName and the view-type checks all read
     * them.
     */
    @Override
    public void beforeInsert(EntityDTO displayDTO) {
        baseSaveLogic(displayDTO);
        setFormDefinitions(displayDTO);
        checkIfEntityTypeIsActive(displayDTO);

        validateJavaCodeFields(displayDTO);

        // The entity type is looked up again to pass its table name, which decides in
        // validateViewName whether a clash with a common workspace is allowed. On insert the name
        // is always checked, unlike on update.
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
        validateViewName(entityType.getAsString(TABLE_NAME_FIELD), displayDTO.getAsString(VIEW_NAME_FIELD), displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        validateDisplaySettingsByViewType(displayDTO);
    }

    @Override
    public void afterInsert(EntityDTO displayDTO) {
        // Scheduler views get start and end datetime search fields at once. This happens after
        // insert because createSearchField needs the new record's key value.
        ViewType vType = ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD));
        if (vType == ViewType.SCHEDULER) {
            SearchFieldUtils.createSearchField(displayDTO.getKeyValue(), START_DATE_FIELD, "С", FieldFormat.DATETIME);
            SearchFieldUtils.createSearchField(displayDTO.getKeyValue(), END_DATE_FIELD, "По", FieldFormat.DATETIME);
        }

        // Catalog views need their required search fields; the check reads the display description
        // by key, so the record must already exist.
        checkCatalogSearchFields(displayDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO displayDTO, EntityDTO oldRecord) {
        // As on insert, the view name is validated after baseSaveLogic, so an empty name is
        // checked as the derived default and any name in system case.
        baseSaveLogic(displayDTO);
        // An unchanged name is not checked again. The lookup would find this record in its own
        // workspace and reject it as a duplicate.
        if (!isSame(displayDTO.getAsString(VIEW_NAME_FIELD), oldRecord.getAsString(VIEW_NAME_FIELD))) {
            EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
            validateViewName(entityType.getAsString(TABLE_NAME_FIELD), displayDTO.getAsString(VIEW_NAME_FIELD), displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
        setFormDefinitions(displayDTO);
        checkIfEntityTypeIsActive(displayDTO);

        validateJavaCodeFields(displayDTO);

        validateDisplaySettingsByViewType(displayDTO);
    }

    @Override
    public void afterUpdate(EntityDTO displayDTO, EntityDTO oldRecord) {
        // A change of display type recreates the default search fields to suit the new type.
        if (!isSame(displayDTO.getAsString(DISPLAY_TYPE_FIELD), oldRecord.getAsString(DISPLAY_TYPE_FIELD))) {
            DisplayUtils.createDefaultSearchFields(displayDTO);
        }

        // Only a change to SEARCH selection does anything here; switching to another mode leaves
        // the existing search fields in place.
        if (!isSame(displayDTO.getAsString(SELECTION_TYPE_FIELD), oldRecord.getAsString(SELECTION_TYPE_FIELD))) {
            SelectionType selectionType = SelectionType.fromString(displayDTO.getAsString(SELECTION_TYPE_FIELD));
            if (selectionType == SelectionType.SEARCH) {
                // Search fields are built from the entity type only if the display has none (count
                // below 1), so fields the user has already set up are kept.
                if (QueryUtils.getCount("DisplaySearchField", "displaySettingsId = " + displayDTO.getKeyValue()).intValue() < 1) {
                    SearchFieldUtils.createSearchFieldsByEntityType(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD), displayDTO.getKeyValue());
                }
                // The search form definition is rebuilt from the current search fields. It changes
                // after the save, so doUpdate is needed to store it.
                refreshSearchFormsDefinition(displayDTO);
                displayDTO.doUpdate();
            }
        }

        checkCatalogSearchFields(displayDTO);
    }

    /**
     * Without an entity type id no form can be built, so the method returns quietly. Single-record
     * types get a details form, list types get a list form, and any other type is left alone.
     */
    private void setFormDefinitions(EntityDTO displayDTO) {
        ViewType vType = ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD));
        Integer entityTypeId = displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD);
        if (entityTypeId == null) {
            return;
        }
        if (ViewType.isSingleRecordType(vType)) {
            // Both base definitions are filled only when empty, so a form the user has edited
            // survives every later save.
            if (displayDTO.isFieldEmpty(BASE_FORM_DEFINITION)) {
                DisplayDetailsFormDescription fd = new DisplayDetailsFormDescription(displayDTO);
                fd.setTitle(displayDTO.getAsString(DISPLAY_NAME_TEMPLATE_FIELD));
                displayDTO.set(BASE_FORM_DEFINITION, fd.toJson());
            }
            if (displayDTO.isFieldEmpty(BASE_FORM_DEFINITION_TMP)) {
                DetailsForm detailsForm = new FirstDetailsForm(entityTypeId);
                displayDTO.set(BASE_FORM_DEFINITION_TMP, detailsForm.toJson());
            }
        } else if (ViewType.isListType(vType)) {
            if (displayDTO.isFieldEmpty(BASE_FORM_DEFINITION)) {
                DisplayListFormDescription lfd = new DisplayListFormDescription(displayDTO);
                displayDTO.set(BASE_FORM_DEFINITION, lfd.toJson());
            }
            // Unlike the two base definitions, the search definition is rebuilt only when one
            // already exists. It is then replaced by a fresh description titled from the display
            // name template.
            if (!displayDTO.isFieldEmpty(SEARCH_FORM_DEFINITION)) {
                DisplaySearchFormDescription fd = new DisplaySearchFormDescription(displayDTO);
                fd.setTitle(displayDTO.getAsString(DISPLAY_NAME_TEMPLATE_FIELD));
                displayDTO.set(SEARCH_FORM_DEFINITION, fd.toJson());
            }
            if (displayDTO.isFieldEmpty(BASE_FORM_DEFINITION_TMP)) {
                ListForm listForm = new ListForm(entityTypeId);
                displayDTO.set(BASE_FORM_DEFINITION_TMP, listForm.toJson());
            }
        }
    }

    /**
     * Usage type defaults to DEFAULT and access to ANY. News feed, calendar and global search
     * views are not bound to a table, so for them only the view name is put into system case.
     */
    private void baseSaveLogic(EntityDTO displayDTO) {
        displayDTO.setIfEmpty(USAGE_TYPE_FIELD, ViewUsageType.DEFAULT.getName());
        displayDTO.setIfEmpty(ACCESS_TYPE_FIELD, DisplayAccessType.ANY.getName());
        ViewType viewType = ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD));
        ViewUsageType usageType = ViewUsageType.fromString(displayDTO.getAsString(USAGE_TYPE_FIELD));
        if (viewType != ViewType.NEWS_FEED && viewType != ViewType.CALENDAR && viewType != ViewType.GLOBAL_SEARCH) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
            Integer displayWorkspaceId = displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            // The table's workspace must be the system workspace, the template workspace or the
            // display's own workspace. For example, a display in workspace 7 may reference a table
            // in workspace 7, but not one in workspace 9. A display with no workspace skips this
            // check.
            if (displayWorkspaceId != null && !Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, Constants.TEMPLATE_WORKSPACE_ID, displayWorkspaceId).contains(eDescription.getWorkspaceId())) {
                throw new ValidationException("Рабочее пространство " + displayWorkspaceId + " настройки отображения не соответствует рабочему пространству таблицы " +
                        eDescription.getWorkspaceId() + ", на которую она ссылается");
            }
            // tableName is always overwritten from the entity description, so any value sent by
            // the client is replaced.
            displayDTO.set(TABLE_NAME_FIELD, eDescription.getTableName());
            validateKeyFieldValue(eDescription, displayDTO);

            // Title, description and start date default to displayName, description and
            // createdTime, but only if the table has that field.
            if (displayDTO.isFieldEmpty(TITLE_FIELD) && eDescription.hasField(FieldNameConstants.DISPLAY_NAME)) {
                displayDTO.set(TITLE_FIELD, FieldNameConstants.DISPLAY_NAME);
            }

            if (displayDTO.isFieldEmpty("descriptionField") && eDescription.hasField("description")) {
                displayDTO.set("descriptionField", "description");
            }

            if (displayDTO.isFieldEmpty(START_DATE_FIELD) && eDescription.hasField("createdTime")) {
                displayDTO.set(START_DATE_FIELD, "createdTime");
            }

            // The default display name is the table's display name, " - ", and the view type's
            // display name.
            if (isEmpty(displayDTO.getAsString(FieldNameConstants.DISPLAY_NAME))) {
                String displayName = eDescription.getDisplayName() + " - " + ViewType.getDisplayName(viewType);
                displayDTO.set(FieldNameConstants.DISPLAY_NAME, displayName);
            }
            // Example: for table orders, a LIST view with DEFAULT usage gets the view name orders.
            // A DETAILS view, or any non-default usage, gets orders_ followed by the view type's
            // name.
            if (displayDTO.isFieldEmpty(VIEW_NAME_FIELD)) {
                String viewName = displayDTO.getAsString(TABLE_NAME_FIELD);
                if (usageType != ViewUsageType.DEFAULT || viewType != ViewType.LIST) {
                    viewName = viewName + "_" + viewType.getName();
                }
                displayDTO.set(VIEW_NAME_FIELD, viewName);
            }

            displayDTO.setIfEmpty(DISPLAY_NAME_TEMPLATE_FIELD, eDescription.getDisplayName());

            // System case is applied after the default is set, so a name typed by the user and a
            // derived name are normalised the same way.
            displayDTO.set(VIEW_NAME_FIELD, toSystemCase(displayDTO.getAsString(VIEW_NAME_FIELD)));

            // default list views of table sources open the table's default details view
            if (ViewType.isListType(viewType) && usageType == ViewUsageType.DEFAULT && eDescription.isTableSourceType() && isEmpty(displayDTO.getAsString(DETAILS_DISPLAY_ID_FIELD))) {
                // The id comes from the table's existing DETAILS display setting, looked up by
                // entity type id.
                displayDTO.set(DETAILS_DISPLAY_ID_FIELD, SystemUtils.getDisplaySettingsIdByEntityTypeId(eDescription.getEntityTypeId(), ViewType.DETAILS));
            }

            // Plain LIST views on table sources default to modal create and FILTER selection.
            // Other sources default to no modal create and SEARCH selection. setIfEmpty keeps any
            // value already set.
            if (viewType == ViewType.LIST) {
                if (eDescription.getSourceType() == SourceType.TABLE) {
                    displayDTO.setIfEmpty("canCreateModal", true);
                    displayDTO.setIfEmpty(SELECTION_TYPE_FIELD, SelectionType.FILTER.getName());
                } else {
                    displayDTO.setIfEmpty("canCreateModal", false);
                    displayDTO.setIfEmpty(SELECTION_TYPE_FIELD, SelectionType.SEARCH.getName());
                }
            }
        } else {
            displayDTO.set(VIEW_NAME_FIELD, toSystemCase(displayDTO.getAsString(VIEW_NAME_FIELD)));
        }
    }

    /**
     * keyField defaults to the table's key field. For DETAILS views it must also be one of the
     * table's single-field unique columns. If it is not, it is reset to the key field and a
     * warning is logged and shown, but the save goes on.
     */
    private void validateKeyFieldValue(EntityDescription eDescription, EntityDTO displayDTO) {
        displayDTO.setIfEmpty(KEY_FIELD, eDescription.getKeyFieldName());

        if (Boolean.TRUE.equals(ViewType.DETAILS.equals(ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD)))) &&
                Boolean.FALSE.equals(EntityConstraintUtils.getSingleUniqueFields(eDescription).contains(displayDTO.getAsString(KEY_FIELD)))) {
            String validationMessage = LocalizationService.getInstance().getLocalizedSystemMessage("DisplaySystemLogic.setDefaultKeyValueMessage",
                    displayDTO.getAsString(KEY_FIELD),
                    displayDTO.getDisplayTag(),
                    eDescription.getDisplayName(),
                    eDescription.getKeyFieldName()
            );
            displayDTO.set(KEY_FIELD, eDescription.getKeyFieldName());
            log.warn(validationMessage);
            ContextUtils.addMessage(validationMessage, MessageType.WARNING);
        }

    }

    /**
     * The whole check is skipped while __is_workspace_deploying is true. Each call passes the
     * script field, a type name, a result variable name and a parameter list; the news feed script
     * takes no parameters.
     */
    private void validateJavaCodeFields(EntityDTO displayDTO) {
        if (getBooleanEnvVar("__is_workspace_deploying", false)) return;

        JavaCodeValidator.builtClassAndValidateScript(displayDTO, CALENDAR_ID_CALCULATION_FIELD, "Integer", CALENDAR_ID_FIELD, "Map<String, Object> searchFields");

        JavaCodeValidator.builtClassAndValidateScript(displayDTO, NEWS_FEED_ID_CALCULATION_FIELD, "Integer", "defaultValue", null);

        JavaCodeValidator.builtClassAndValidateScript(displayDTO, CALENDAR_START_DATE_CALCULATION_FIELD, "DateTime", "calendarStartDate", "Map<String, Object> searchFields");

        validateExcelDataHolderCode(displayDTO);
    }

    private void validateExcelDataHolderCode(EntityDTO displayDTO) {
        // A null isExportOn counts as false, so the export code is only compiled when export is
        // explicitly on.
        if (Boolean.FALSE.equals(displayDTO.getAsBooleanNullSub(IS_EXPORT_ON, false))) {
            return;
        }
        if (isEmpty(displayDTO.getAsString(EXCEL_DATA_HOLDER_CODE))) {
            return;
        }
        // The stored snippet is treated as an expression assigned to the data variable. Every
        // non-returning export variable becomes a parameter written as "type name", joined with ",
        // ". For example, two such variables of types T1 and T2 give "T1 a, T2 b".
        JavaCodeValidator.builtClassAndValidateScript(
                EXCEL_EXPORT_VAR.DATA.getVarName() + " = " + displayDTO.getAsString(EXCEL_DATA_HOLDER_CODE),
                displayDTO.getTableName(),
                displayDTO.getKeyValue(),
                EXCEL_DATA_HOLDER_CODE,
                EXCEL_EXPORT_VAR.DATA.getVarType(),
                EXCEL_EXPORT_VAR.DATA.getVarName(),
                Arrays.stream(EXCEL_EXPORT_VAR.values())
                        .filter(variable -> !variable.isReturningType())
                        .map(variable -> String.format("%s %s", variable.getVarType(), variable.getVarName()))
                        .collect(Collectors.joining(", "))
        );
    }

    /**
     * Setting skipEntityValidation to true turns this off. A display with no entity type id
     * passes; one that points to an inactive table is rejected with a ValidationException.
     */
    private void checkIfEntityTypeIsActive(EntityDTO displayDTO) {
        if (getBooleanEnvVar("skipEntityValidation", false)) return;
        if (!isEmpty(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD))) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
            if (!entityDescription.isActive()) {
                throw new ValidationException("Таблица по entityTypeId:" + displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) + " не активирована, нельзя создать Настройки отображения для неактивной таблицы");
            }
        }

    }

    /**
     * Only catalog views are handled. The names already present come from the cached display
     * description, and a set is used so that each required name is tested once.
     */
    private void checkCatalogSearchFields(EntityDTO displayRecord) {
        if (ViewType.CATALOG.equals(ViewType.fromString(displayRecord.getAsString(DISPLAY_TYPE_FIELD)))) {
            Set<String> searchFields = new HashSet<>(CacheManager.getInstance()
                    .getDisplayDescriptionByIdOrName(displayRecord.getKeyValue())
                    .getSearchFields());

            if (!searchFields.containsAll(CatalogDataService.CatalogSearchFieldsEnum.getCatalogSearchFieldNames())) {
                // For each required catalog field name that is missing, one DisplaySearchField
                // record is built. Its display name is taken from the enum when the name resolves
                // to an entry.
                List<EntityDTO> newFields = CatalogDataService.CatalogSearchFieldsEnum.getCatalogSearchFieldNames()
                        .stream()
                        .filter(fieldEntity -> !searchFields.contains(fieldEntity))
                        .map(fieldsName -> {
                            EntityDTO searchFieldRecord = new EntityDTO("DisplaySearchField");
                            searchFieldRecord.set("displaySettingsId", displayRecord.getKeyValue());
                            searchFieldRecord.set("fieldName", fieldsName);
                            searchFieldRecord.set("fieldFormatId", Integer.valueOf(5));

                            CatalogDataService.CatalogSearchFieldsEnum
                                    .fromString(fieldsName)
                                    .ifPresent(searchFieldsEnum -> searchFieldRecord.set(FieldNameConstants.DISPLAY_NAME, searchFieldsEnum.getDisplayValue()));

                            return searchFieldRecord;
                        })
                        .collect(Collectors.toList());

                // All missing fields are written in one batch, and nothing is written when every
                // name is present.
                BatchWriteUtils.insertRecords("DisplaySearchField", newFields);
            }


        }
    }

    /**
     * The name must pass the system-name and workspace-prefix rules. It is then looked up among
     * all Display records. A display in a non-common workspace only competes with the common
     * workspaces and its own.
     */
    public static void validateViewName(String tableName, String displayName, Integer workspaceId) {
        validateSystemName(displayName);
        ValidationUtils.validateWorkspacePrefix(displayName, workspaceId);

        boolean isSystemExceptional = ExceptionalTableUtils.isSystemExceptionalTableName(tableName);
        SimpleQuery checkQuery = QueryUtils.select()
                .from(EntityNameConstants.DISPLAY_ID)
                .where("viewName=:_v_name")
                .bind("_v_name", displayName);

        // A common workspace adds no workspace filter, so its names clash with names in any
        // workspace. For example, workspace 12 (not common) queries the common ids plus 12, so a
        // name used only in workspace 13 is allowed.
        if (!WorkspaceAccess.COMMON_WORKSPACE_IDS.contains(workspaceId)) {
            List<Integer> wsIds = new ArrayList<>(WorkspaceAccess.COMMON_WORKSPACE_IDS);
            wsIds.add(workspaceId);
            checkQuery.andWhere("workspaceId in (:_ws_ids)").bind("_ws_ids", wsIds);
        }
        EntityDTO displayDTO = checkQuery.getRecord();

        // A match in the same workspace is always a duplicate. A match elsewhere (a common
        // workspace) means the name is reserved, unless the table is a system exceptional table,
        // which may reuse it.
        if (!isEmpty(displayDTO)) {
            Integer etWsId = displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            if (isSame(etWsId, workspaceId)) {
                throw new IllegalArgumentException("Настройка отображения с именем '" + displayName + "' уже существует в рабочем пространстве " + workspaceId);
            } else {
                if (!isSystemExceptional) {
                    throw new IllegalArgumentException("Имя '" + displayName + "' зарезервировано системой. Пожалуйста, укажите другое имя.");
                }
            }
        }
    }

    /**
     * dsEntityDescription describes the Display record's own entity type and supplies its field
     * labels. eDescription describes the table that the display shows. News feed views only get a
     * warning for newsFeedId, and global search views are not checked at all.
     */
    public static void validateDisplaySettingsByViewType(EntityDTO displayDTO) {
        EntityDescription dsEntityDescription = CacheManager.getInstance().getEntityDescription(displayDTO.getEntityTypeId());
        ViewType vType = ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD));
        if (vType == ViewType.NEWS_FEED) {
            checkFieldEmpty(displayDTO, dsEntityDescription, "newsFeedId", MessageType.WARNING);
            return;
        } else if (vType == ViewType.GLOBAL_SEARCH) {
            return;
        }
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));


        checkFieldEmpty(displayDTO, dsEntityDescription, "displayType");
        checkFieldEmpty(displayDTO, dsEntityDescription, "entityTypeId");
        // parsing the stored form definitions validates them
        if (ViewType.isListType(vType)) {
            if (!displayDTO.isFieldEmpty(BASE_FORM_DEFINITION)) {
                new DisplayListFormDescription(displayDTO.getAsString(BASE_FORM_DEFINITION));
            } else {
                log.warn("baseformdefinition is NULL for displayID=" + displayDTO.getKeyValue());
            }

            if (!displayDTO.isFieldEmpty(SEARCH_FORM_DEFINITION)) {
                new DisplaySearchFormDescription(displayDTO.getAsString(SEARCH_FORM_DEFINITION));
            }

            // The linked details display must exist and be of type DETAILS or MOBILE_DETAILS;
            // otherwise saving fails.
            if (!displayDTO.isFieldEmpty(DETAILS_DISPLAY_ID_FIELD)) {
                if (!QueryUtils.isExist("Display", "displaySettingsId=" + displayDTO.getAsInteger(DETAILS_DISPLAY_ID_FIELD) + " and displayType in ('" + ViewType.DETAILS.getName() + "', '" +
                        ViewType.MOBILE_DETAILS.getName() + "')")) {
                    throw new ValidationException("Значение поля 'Настройки отображения одной записи' с кодом " + displayDTO.getAsString(DETAILS_DISPLAY_ID_FIELD) + " не является экраном просмотра одной записи");
                }
            }

        } else if (ViewType.isSingleRecordType(vType)) {
            new DisplayDetailsFormDescription(displayDTO.getAsString(BASE_FORM_DEFINITION));
        }

        // The hierarchy field must exist in the shown table, or saving fails. It should also be a
        // lookup into that same table on keyField, but each mismatch only adds an INFO message.
        // For example, tasks.parentId looking up tasks by id, with keyField id, passes silently.
        if (ViewType.isListType(vType) && !displayDTO.isFieldEmpty(HIERARCHY_FIELD)) {
            checkFieldEmpty(displayDTO, eDescription, "keyField");

            String hField = displayDTO.getAsString(HIERARCHY_FIELD);
            EntityField heField = eDescription.getEntityField(hField);
            if (heField == null) {
                throw new LocalizedValidationException("ValidationUtils.validateDisplaySettings.hierarchy_field_not_found", hField, eDescription.getTableName());
            }
            FieldFormat heFormat = CacheManager.getInstance().getFieldFormat(heField.getFieldFormatId());
            if (!heFormat.isLookupEntity()) {
                ContextUtils.addLocalizedMessage("ValidationUtils.validateDisplaySettings.hierarchy_field_not_lookup", MessageType.INFO, hField);
            } else if (!eDescription.getTableName().equalsIgnoreCase(heFormat.getLookupEntity())) {
                ContextUtils.addLocalizedMessage("ValidationUtils.validateDisplaySettings.hierarchy_field_bad_reference_table", MessageType.INFO, hField);
            } else if (!displayDTO.getAsString("keyField").equalsIgnoreCase(heFormat.getLookupField())) {
                ContextUtils.addLocalizedMessage("ValidationUtils.validateDisplaySettings.hierarchy_field_bad_reference_field", MessageType.INFO, hField);
            }
        }

        // From here on, missing fields for chart, card, multi-plot and Gantt views only produce
        // warnings and never block the save.
        if (ViewType.isChartType(vType)) {
            checkFieldEmpty(displayDTO, dsEntityDescription, "groupByField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "aggregateFunction", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "aggregateFunctionArgumentField", MessageType.WARNING);
        }

        if (ViewType.isCardType(vType)) {
            checkFieldEmpty(displayDTO, dsEntityDescription, "aggregateFunction", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "aggregateFunctionArgumentField", MessageType.WARNING);
        }
        if (ViewType.isMultiPlotType(vType)) {
            checkFieldEmpty(displayDTO, dsEntityDescription, "seriesField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "xValueField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "yValueField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "groupNumberField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "graphTypeField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "yAxisField", MessageType.WARNING);
        }
        if (vType == ViewType.GANTT) {
            checkFieldEmpty(displayDTO, dsEntityDescription, "keyField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "startDateField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "endDateField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "dayTypeField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "predecessorsField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "predecessorLagsField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "titleField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "detailsDisplayIdField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "seriesColorField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "canEditItemField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "canEditDatesField", MessageType.WARNING);
            checkFieldEmpty(displayDTO, dsEntityDescription, "canEditRelationsField", MessageType.WARNING);
        }

        // Calendar views need either a fixed calendar id or a script to compute one. If both are
        // empty, a warning names both fields by their labels in the Display table.
        if (ViewType.isCalendarType(vType) && displayDTO.isFieldEmpty(CALENDAR_ID_FIELD) && displayDTO.isFieldEmpty(CALENDAR_ID_CALCULATION_FIELD)) {
            String message = "Заполните поле '" + dsEntityDescription.getEntityField(CALENDAR_ID_FIELD).getDisplayName() + "' или '" + dsEntityDescription.getEntityField(CALENDAR_ID_CALCULATION_FIELD).getDisplayName() + "'";
            ContextUtils.addMessage(message, MessageType.WARNING);
        }
    }
}

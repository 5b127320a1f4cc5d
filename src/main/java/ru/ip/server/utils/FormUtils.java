/*
 * Keeps the JSON form definitions stored on entity, Display and dashboard records in step with the
 * entity's field metadata, and checks form settings before they are saved. updateEntitySearchForm
 * rebuilds a search form from the entity's non-virtual fields. validateForm checks the hierarchy
 * settings of list forms, then test-parses the definition for its form type. The update methods
 * load records, rebuild their definitions through the form description and forms2 classes, and
 * write them back with doUpdate. In updateDefaultDisplayForms, a failure on one display is passed
 * to FormUtils2.processUpdateDisplayException so the remaining displays are still processed.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.DashboardDisplayFormDescription;
import ru.ip.server.logic.forms.DashboardReportFormDescription;
import ru.ip.server.logic.forms.DetailsFormDescription;
import ru.ip.server.logic.forms.DisplayDetailsFormDescription;
import ru.ip.server.logic.forms.DisplayListFormDescription;
import ru.ip.server.logic.forms.DisplaySearchFormDescription;
import ru.ip.server.logic.forms.FormType;
import ru.ip.server.logic.forms.ListFormDescription;
import ru.ip.server.logic.forms.SearchFormDescription;
import ru.ip.server.logic.forms2.DashboardForm;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;

@Deprecated
public class FormUtils {

    private static final Log log = Log.getLogger(FormUtils.class.getName());
    private FormUtils() {

    }

    // Moves the display-name field to the front, keeping the order of the others
    public static List<EntityDTO> sortFieldListByFieldName(List<EntityDTO> fieldList) {
        List<EntityDTO> sortedFieldList = new ArrayList<>();
        for (EntityDTO eField : fieldList) {
            if (FieldNameConstants.DISPLAY_NAME.equalsIgnoreCase(eField.getAsString("fieldName"))) {
                // Inserting at index 0 puts a matching field first, so with several matches the
                // last one seen ends up in front; for example [a, displayName, b] becomes
                // [displayName, a, b].
                sortedFieldList.add(0, eField);
            } else {
                sortedFieldList.add(eField);
            }
        }
        return sortedFieldList;
    }

    /**
     * Throws IllegalArgumentException unless the form's type is SEARCH, before any query runs; the
     * caller's DTO gets the rebuilt definition and is saved as a side effect.
     */
    public static void updateEntitySearchForm(EntityDTO form) {
        validateFormType(FormType.SEARCH, form.getAsString("formType"));
        String formDefinition = form.getAsString("definition");
        SearchFormDescription sfd = new SearchFormDescription(formDefinition);
        List<EntityDTO> entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=" + form.getAsString("entityId") + " and " + "isVirtual=0")
                .getRecordList();
        // The definition is checked against the freshly read non-virtual field list before the
        // add/remove loop below runs.
        sfd.removeBrokenFields(entityFieldList);
        for (EntityDTO entityField : entityFieldList) {
            String fieldName = entityField.getAsString("fieldName");
            // An unset flag counts as false, so a field missing any of the three flags is treated
            // as not searchable and is removed from the form.
            Boolean isSearchable = CommonUtils.nullSub(entityField.getAsBoolean("isSearchable"), false);
            Boolean isActive = CommonUtils.nullSub(entityField.getAsBoolean("isActive"), false);
            Boolean isVisible = CommonUtils.nullSub(entityField.getAsBoolean("isVisible"), false);
            if (isActive && isVisible && isSearchable) {
                // The hasField check stops a field that is already present from being added twice,
                // and leaves its existing entry untouched.
                if (!sfd.hasField(fieldName)) {
                    sfd.addField(entityField);
                }
            } else {
                sfd.removeField(entityField);
            }
        }
        form.set("definition", sfd.toJson());
        form.doUpdate();
    }

    /**
     * The hierarchy settings are checked before the definition is parsed; either step throws on
     * the first problem it finds.
     */
    public static void validateForm(EntityDTO formDTO) {
        FormType fType = FormType.fromString(formDTO.getAsString("formType"));
        validateTreeFieldName(fType, formDTO.getAsInteger("entityId"), formDTO.getAsString("treeField"),
                formDTO.getAsString("treeFieldKey"));
        validateFormDefinition(fType, formDTO.getAsString("definition"));
    }

    private static void validateFormType(FormType expectedType, String formType) {
        if (!expectedType.getName().equals(formType)) {
            throw new IllegalArgumentException("Form has not '" + expectedType.getName() + "' type. FormType: " + formType);
        }
    }
    /**
     * Runs only for LIST forms that have an entity id and a non-empty tree field, and returns
     * without any check otherwise. The tree field must be a lookup into its own table that targets
     * the key field, and the two fields must share a data type.
     */
    private static void validateTreeFieldName(FormType formType, final Integer entityId, final String treeFieldName, final String treeKeyFieldName) {
        if (entityId != null && !CommonUtils.isEmpty(treeFieldName) && formType == FormType.LIST) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityId);
            if (eDescription == null || eDescription.isEmpty()) {
                throw new IllegalArgumentException("Описание таблицы с кодом " + entityId + " не найдено.");
            }
            String treeKey = treeKeyFieldName;
            // An empty key name falls back to the table's key field; for example, tree field
            // parentId with no key given and key field id means parentId is checked against id.
            if (CommonUtils.isEmpty(treeKey)) {
                treeKey = eDescription.getKeyFieldName();
            }
            // A tree field that names its own key, compared ignoring case, is rejected as a
            // self-reference.
            if (treeFieldName.equalsIgnoreCase(treeKey)) {
                throw new IllegalArgumentException("Поле иерархии '" + treeFieldName + "' ссылается само на себя.");
            }
            EntityField treeField = eDescription.getEntityField(treeFieldName);
            EntityField treeFieldKey = eDescription.getEntityField(treeKey);
            if (treeField == null) {
                throw new IllegalArgumentException("Поле иерархии '" + treeFieldName + "' не найдено в описании таблицы '" + eDescription.getTableName() + "'");
            }
            if (treeFieldKey == null) {
                throw new IllegalArgumentException("Поле ключа иерархии '" + treeKey + "' не найдено в описании таблицы '" + eDescription.getTableName() + "'");
            }
            // The parent field and the key field must have the same system data type, or the link
            // between them is rejected.
            if (treeField.getSystemDataType() != treeFieldKey.getSystemDataType()) {
                throw new IllegalArgumentException("Типы данных полей '" + treeFieldName + "' ("
                                                            + treeField.getSystemDataType() + ") и  '" + treeKey
                                                            + "' (" + treeFieldKey.getSystemDataType() + ") не совпадают.");
            }
            FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(treeField.getFieldFormatId());
            // The tree field's format must be a lookup whose target table is this same table, with
            // table names compared ignoring case.
            if (!fFormat.isLookupEntity() || !eDescription.getTableName().equalsIgnoreCase(fFormat.getLookupEntity())) {
                throw new IllegalArgumentException("Поле иерархии '" + treeFieldName
                        + "' таблицы '" + eDescription.getTableName() + "' не ссылается на свою таблицу.");
            }
            // The lookup must also target the resolved key field itself rather than some other
            // column of the table.
            if (!treeFieldKey.getFieldName().equalsIgnoreCase(fFormat.getLookupField())) {
                throw new IllegalArgumentException("Поле иерархии '" + treeFieldName
                        + "' таблицы '" + eDescription.getTableName() + "' не ссылается на поле '" + treeKey + "'");
            }

        }
    }

    /**
     * Validation works by building the matching description from the JSON and discarding it; only
     * a thrown exception signals a bad definition. A null type, or a type with no branch here, is
     * accepted without a check.
     */
    public static void validateFormDefinition(FormType formType, String description) {
        if (formType == null) {
            return;
        }
        try {
            if (formType == FormType.DETAILS) {
                new DetailsFormDescription(description);
            } else if (formType == FormType.SEARCH) {
                new SearchFormDescription(description);
            } else if (formType == FormType.LIST) {
                new ListFormDescription(description);
            } else if (formType == FormType.DASHBOARD) {
                new DashboardReportFormDescription(description);
            }
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            throw new ServerException("Определение формы задано с ошибкой: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Only the entity's displays with usage type DEFAULT are refreshed; errors are turned into
     * warnings per display.
     */
    public static void updateDefaultDisplayForms(final Integer entityTypeId) {
        log.info("FormUtils.updateDefaultDisplayForms for entityTypeId=" + entityTypeId);
        List<EntityDTO> dList = QueryUtils.select().from("Display").where("entityTypeId=:_et_id and usageType=:_usage_type")
                .bind("_et_id", entityTypeId)
                .bind("_usage_type", ViewUsageType.DEFAULT.getName()).getRecordList();
        for (EntityDTO displayDTO : dList) {
            try {
                updateDefaultDisplayForm(displayDTO);
            } catch (Exception e) {
                FormUtils2.processUpdateDisplayException(e, displayDTO.getAsString("viewName"));
            }
        }
    }

    /**
     * Single-record views refresh both the base definition and the temporary details form. List
     * views refresh the base definition and, when one exists, the search definition. Any other
     * view type is only logged and is not saved.
     */
    private static void updateDefaultDisplayForm(EntityDTO displayDTO) {
        boolean isChanged = false;
        Integer entityTypeId = displayDTO.getAsInteger("entityTypeId");
        ViewType vType = ViewType.fromString(displayDTO.getAsString("displayType"));
        if (ViewType.isSingleRecordType(vType)) {
            DisplayDetailsFormDescription fd = new DisplayDetailsFormDescription(displayDTO);
            fd.refreshFields();
            displayDTO.set("baseFormDefinition", fd.toJson());
            // The temporary definition is parsed from its own field and reset against the entity
            // type, independent of the description built from the whole DTO.
            DetailsForm df = new DetailsForm(displayDTO.getAsString("baseFormDefinitionTmp"));
            df.resetFields(entityTypeId);
            displayDTO.set("baseFormDefinitionTmp", df.toJson());
            isChanged = true;
        } else if (ViewType.isListType(vType)) {
            DisplayListFormDescription lfd = new DisplayListFormDescription(displayDTO);
            lfd.refreshFields();
            displayDTO.set("baseFormDefinition", lfd.toJson());
            // The search definition is refreshed only when one is already stored, so a list
            // display without a search form does not gain one.
            if (!displayDTO.isFieldEmpty("searchFormDefinition")) {
                DisplaySearchFormDescription sfd = new DisplaySearchFormDescription(displayDTO);
                sfd.refreshFields(entityTypeId);
                displayDTO.set("searchFormDefinition", sfd.toJson());
            }
            isChanged = true;
        }
        if (isChanged) {
            displayDTO.doUpdate();
        } else {
            log.warn("Skip updating display " + displayDTO.getKeyValue() + ": ViewType " + vType + " not supported");
        }
    }

    /**
     * Throws IllegalArgumentException when no dashboard record exists for the id. An existing
     * temporary definition is reset in place; otherwise a new one is built from the dashboard id.
     * Both definitions are then saved in a single doUpdate.
     */
    public static void updateDashboardDisplayForm(final Integer dashboardId) {
        EntityDTO dashboard = QueryUtils.getRecordById(EntityNameConstants.DASHBOARDTYPE, dashboardId);
        if (CommonUtils.isEmpty(dashboard)) {
            throw new IllegalArgumentException("DASHBOARDTYPE with ID=" + dashboardId + " not found");
        }
        DashboardDisplayFormDescription ddfd = new DashboardDisplayFormDescription(dashboard);
        dashboard.set("baseFormDefinition", ddfd.toJson());
        DashboardForm df;
        if (!CommonUtils.isEmpty(dashboard.getAsString("baseFormDefinitionTmp"))) {
            df = new DashboardForm(dashboard.getAsString("baseFormDefinitionTmp"));
            df.resetFields(dashboardId);
        } else {
            df = new DashboardForm(dashboardId);
        }
        dashboard.set("baseFormDefinitionTmp", df.toJson());
        dashboard.doUpdate();
    }

}

/*
 * Refreshes the JSON form definitions held on Display and DisplayUserSettings records after an
 * entity's fields change. The queries select the affected records by entity type and display type.
 * Each definition is parsed into a forms2 form object, its fields are refreshed, and it is written
 * back; in updateFormDefinition and the private updateSearchFormDefinition, this happens only when
 * the JSON actually changed. Errors in those paths go to processUpdateDisplayException, which adds
 * a warning for the user and logs the exception; FormUtils also uses it for its own display
 * updates.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms.DisplaySearchFormDescription;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.forms2.DisplayFormInterface;
import ru.ip.server.logic.forms2.FormFactory;
import ru.ip.server.logic.forms2.SearchForm;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;

public class FormUtils2 {
    private static final Log log = Log.getLogger(FormUtils2.class);

    /**
     * Both templates take the view name first and the root-cause message second.
     */
    public static final String FAILED_UPDATE_DISPLAY_FORM_DEFINITION_COMMON = "Ошибка при обновлении настройки отображения %s: %s";
    public static final String FAILED_UPDATE_DISPLAY_FORM_DEFINITION_BAD_JSON = "Ошибка при обновлении настройки отображения %s (ошибка в json-определении формы): %s";

    private FormUtils2() {
    }

    /**
     * Resets the temporary details definition of every active DETAILS display of the entity and
     * saves each one even if nothing changed. Exceptions are not caught here, so one failing
     * display stops the rest of the loop.
     */
    public static void updateDefaultDetailsForms(final Integer entityTypeId) {
        log.info("FormUtils2.updateDefaultDetailsForms for entityTypeId=" + entityTypeId);
        List<EntityDTO> displayList = QueryUtils.select().from(EntityNameConstants.DISPLAY_ID)
                .where("entityTypeId=:_et_id and displaytype=:_ds_type and isActive=1")
                .bind("_et_id", entityTypeId)
                .bind("_ds_type", ViewType.DETAILS.getName())
                .getRecordList();
        for (EntityDTO display : displayList) {
            DetailsForm df = new DetailsForm(display.getAsString("baseFormDefinitionTmp"));
            df.resetFields(entityTypeId);
            display.set("baseFormDefinitionTmp", df.toJson());
            display.doUpdate();
        }
    }

    /**
     * A missing record is ignored silently; otherwise both search definitions are refreshed and
     * then saved together in one doUpdate.
     */
    public static void updateSearchFormDefinition(Integer displayId) {
        EntityDTO display = QueryUtils.getRecordById("Display", displayId);
        if (CommonUtils.isEmpty(display)) {
            return;
        }

        refreshSearchFormsDefinition(display);
        display.doUpdate();
    }

    /**
     * Changes the record in memory only, so the caller must call doUpdate. Both refreshes are
     * keyed by the display's own id rather than an entity type id.
     */
    public static void refreshSearchFormsDefinition(EntityDTO display) {
        if (CommonUtils.isEmpty(display)) {
            return;
        }

        SearchForm sForm = new SearchForm(display);
        sForm.resetFields(display.getId());
        display.set("searchFormDefinitionTmp", sForm.toJson());

        DisplaySearchFormDescription dsFD = new DisplaySearchFormDescription(display);
        dsFD.refreshFields(display.getId());
        display.set("searchFormDefinition", dsFD.toJson());
    }

    /**
     * Refreshes only the temporary search definition; it is saved only if it changed, and errors
     * become warnings.
     */
    public static void updateDisplaySearchForm(EntityDTO display) {
        updateSearchFormDefinition(display, "searchFormDefinitionTmp");
    }


    public static void addFieldOnUserDetailsForms(EntityDTO eField) {
        // Acts only when the given record belongs to the ENTITYFIELD table. It then updates the
        // USER-usage DETAILS displays of the entity type held in the record's entityTypeId column.
        if (CacheManager.getInstance().getEntityDescription(eField.getEntityTypeId()).getTableName().equalsIgnoreCase("ENTITYFIELD")) {
            List<EntityDTO> recordList = QueryUtils.select()
                    .from("Display")
                    .where("entityTypeId = :et")
                    .where("displayType  = :dt")
                    .andWhere("usageType = :ut")
                    .bind("et", eField.getAsInteger("entityTypeId"))
                    .bind("dt", ViewType.DETAILS.getName())
                    .bind("ut", ViewUsageType.USER.getName())
                    .getRecordList();

            recordList.forEach(display -> {
                String baseFormDefinitionTmp = display.getAsString("baseFormDefinitionTmp");

                DetailsForm detailsForm = new DetailsForm(baseFormDefinitionTmp);
                detailsForm.safeAddField(eField);

                String newBaseFormDefinition = detailsForm.toJson();
                // A write happens only when safeAddField actually changed the JSON, so displays
                // that already hold the field are not saved again.
                if (!CommonUtils.isSame(baseFormDefinitionTmp, newBaseFormDefinition)) {
                    display.set("baseFormDefinitionTmp", newBaseFormDefinition);
                    display.doUpdate();
                }
            });
        }
    }

    public static void updateForms(final Integer entityTypeId) {

        // DETAILS plus every list view type, joined below into a clause such as ( 'X', 'Y' ) with
        // each type name in single quotes.
        List<ViewType> affectedListTypes = Stream.concat(Stream.of(ViewType.DETAILS), ViewType.getListTypes().stream()).collect(Collectors.toList());

        List<EntityDTO> displayList = QueryUtils.select()
                .from("Display")
                .where("entityTypeId=:_et_id")
                .andWhere("displayType in " + String.format("( %s )", affectedListTypes.stream().map(v -> "'" + v.getName() + "'").collect(Collectors.joining(", "))))
                .bind("_et_id", entityTypeId)
                .getRecordList();
        displayList.forEach(display -> {
            ViewType vType = ViewType.fromString(display.getAsString("displayType"));

            updateFormDefinition(display, entityTypeId, vType, "baseFormDefinitionTmp");

            // For list views, each DisplayUserSettings row of this display carries its own
            // baseFormDefinitionTmp, so each one gets the same refresh.
            if (ViewType.isListType(vType)) {
                QueryUtils.getRecordList("DisplayUserSettings", "displayId = " + display.getKeyValue())
                        .forEach(settings -> {
                            updateFormDefinition(settings, entityTypeId, vType, "baseFormDefinitionTmp");
                        });
            }
        });
    }

    /**
     * FormFactory chooses the form class by view type. The record is saved only when it had a
     * non-empty definition and the refresh changed its JSON, so empty definitions stay empty and
     * unchanged records cause no write. Any exception becomes a warning through
     * processUpdateDisplayException.
     */
    private static void updateFormDefinition(EntityDTO displayDTO, Integer entityTypeId, ViewType viewType, String formDefinitionFieldName) {
        try {
            String currentFormDefinition = displayDTO.getAsString(formDefinitionFieldName);
            DisplayFormInterface form = FormFactory.getDisplayForm(viewType, currentFormDefinition);
            form.refreshFields(entityTypeId);

            String newBaseFromDefinition = form.toJson();

            if (!CommonUtils.isEmpty(currentFormDefinition) &&
                    !currentFormDefinition.equals(newBaseFromDefinition)) {
                displayDTO.set(formDefinitionFieldName, newBaseFromDefinition);
                displayDTO.doUpdate();
            }
        } catch (Exception e) {
            processUpdateDisplayException(e, displayDTO.getAsString("viewName"));
        }
    }

    /**
     * Works like updateFormDefinition, but always parses the definition as a SearchForm and
     * refreshes it by the display's own id.
     */
    private static void updateSearchFormDefinition(EntityDTO displayDTO, String formDefinitionFieldName) {
        try {
            String currentFormDefinition = displayDTO.getAsString(formDefinitionFieldName);
            DisplayFormInterface form = new SearchForm(currentFormDefinition);
            form.refreshFields(displayDTO.getId());

            String newBaseFromDefinition = form.toJson();

            if (!CommonUtils.isEmpty(currentFormDefinition) &&
                    !currentFormDefinition.equals(newBaseFromDefinition)) {
                displayDTO.set(formDefinitionFieldName, newBaseFromDefinition);
                displayDTO.doUpdate();
            }
        } catch (Exception e) {
            processUpdateDisplayException(e, displayDTO.getAsString("viewName"));
        }
    }

    /**
     * Unwraps the exception to its root cause; a JsonMappingException there gets the bad-json
     * wording, while any other cause gets the common one. In both cases a WARNING message is added
     * to the context, and the full exception is logged at error level.
     */
    public static void processUpdateDisplayException(Exception e, String viewName) {
        Throwable causeException = ExceptionUtils.getRootCause(e);
        if (causeException instanceof JsonMappingException) {
            ContextUtils.addMessage(String.format(FAILED_UPDATE_DISPLAY_FORM_DEFINITION_BAD_JSON, viewName, ExceptionUtils.getCauseMessage(causeException)), MessageType.WARNING);
        } else {
            ContextUtils.addMessage(String.format(FAILED_UPDATE_DISPLAY_FORM_DEFINITION_COMMON, viewName, ExceptionUtils.getCauseMessage(causeException)), MessageType.WARNING);
        }
        log.error("Ошибка при обновлении настроек отображения " + viewName, e);
    }

}

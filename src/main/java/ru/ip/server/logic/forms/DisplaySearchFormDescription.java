/*
 * Describes the search form of a display as a single section named "Поиск", built on
 * SectionFormDescription. Saved JSON in searchFormDefinition is used when present. Otherwise the
 * title is taken from the display record, and every active, visible DisplaySearchField row of that
 * display is added, sorted by field name. refreshFields brings an existing form in line with those
 * rows: unknown fields are dropped, missing visible ones are added, and hidden or inactive ones
 * are removed.
 */
package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.ws.rs.Produces;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Keeps displayId and entityTypeId out of both reading and writing of the JSON.
 */
@Produces("application/json")
@JsonIgnoreProperties({"displayId", "entityTypeId"})
/**
 * Класс, описание формы поиска
 * конфигурация в JSON на входе
 * обращаться будем по именам
 */
public class DisplaySearchFormDescription extends SectionFormDescription {
    private static final Log log = Log.getLogger(DisplaySearchFormDescription.class.getName());
    public static final String SEARCH_SECTION_NAME = "Поиск";

    public DisplaySearchFormDescription(String jsonString) {
        super(jsonString);
    }

    public DisplaySearchFormDescription(EntityDTO displaySettings) {

        if (displaySettings == null) {
            throw new IllegalArgumentException("displaySettings is NULL");
        }
        if (!"Display".equalsIgnoreCase(displaySettings.getTableName())) {
            throw new IllegalArgumentException("object Display is not an entityType");
        }

        //Проверим, есть ли searchFormDefinition
        if (!displaySettings.isFieldEmpty("searchFormDefinition")) {
            //есть уже сохраненная форма с полями
            initByJsonString(displaySettings.getAsString("searchFormDefinition"));
        } else {//если нету JSON в БД
            // The title comes from displayNameTemplate, passed through CommonUtils.emptySub with
            // displayName as the second choice.
            this.title = CommonUtils.emptySub(
                    displaySettings.getAsString("displayNameTemplate"),
                    displaySettings.getAsString("displayName"));
            List<EntityDTO> entityFieldList = QueryUtils.select().from("DisplaySearchField")
                    .where("displaySettingsId=" + displaySettings.getKeyValue()).getRecordList();
            entityFieldList = FormUtils.sortFieldListByFieldName(entityFieldList);
            for (EntityDTO eField : entityFieldList) {
                // A missing isVisible value counts as false, so such fields are not placed.
                if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
                    addField(SEARCH_SECTION_NAME, eField);
                }
            }
        }
    }

    @Override
    public void addField(EntityDTO eField) {
        // Every field goes into the single search section.
        addField(SEARCH_SECTION_NAME, eField);
    }

    @Override
    public void refreshFields(Integer displayId) {
        List<EntityDTO> fieldList = QueryUtils.select().from("DisplaySearchField")
                .where("displaySettingsId=" + displayId).getRecordList();
        // Pruning runs first against all rows of the display, including inactive ones, which the
        // loop below then removes explicitly.
        removeBrokenFields(fieldList);
        //Добавляем видимые активные поля, которых еще нет, остальные удаляем
        for (EntityDTO field : fieldList) {
            if (field.isActive() && field.getAsBooleanNullSub("isVisible", false)) {
                if (!hasField(field.getAsString("fieldName"))) {
                    addField(field);    
                }//Если нет - надо добавить
            } else {//поле невидимое или не активное
                removeField(field);
            }
        }
    }
}

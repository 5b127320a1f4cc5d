/*
 * Checks and normalizes FIELDFORMAT records in the insert, update and delete hooks. Before a save,
 * beforeSave reconciles the newer widgetType/widgetStyle description with the older
 * fieldStyle/patternType pair, filling whichever side is missing. It then derives the data type,
 * defaults and style from the pattern type, using entity and display descriptions read from
 * CacheManager. Validators then run, and after the save the lookup query is compiled as a script.
 * Updates and deletes are refused for system formats, and deletes are also refused while other
 * tables still point at the format.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.fieldformat.FFPatternType;
import ru.ip.server.logic.fieldformat.FieldStyle;
import ru.ip.server.logic.fieldformat.MinMAxFieldFormatValidatorEnum;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.fieldformat.WidgetTypeUtils;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * The table name matches the literal "FIELDFORMAT" used to look up the field caption in
 * validateLookupViewName.
 */
@SystemTableName(name = "FIELDFORMAT")
public class FieldFormatSystemLogic implements SystemLogicInterface {

    /**
     * Record field names read and written through EntityDTO. The static helpers at the end of the
     * class refer to them qualified by the class name.
     */
    public static final String FIELD_FORMAT_ID = "fieldFormatId";
    public static final String PATTERN_TYPE_FIELD = "patternType";
    public static final String PATTERN_FIELD = "pattern";
    public static final String FIELD_TYPE_FIELD = "fieldType";
    public static final String FIELD_STYLE_FIELD = "fieldStyle";
    public static final String LOOKUP_ENTITY_FIELD = "lookupEntity";
    public static final String LOOKUP_FIELD_FIELD = "lookupField";
    public static final String LOOKUP_FIELD_DISPLAY_FIELD = "lookupFieldDisplay";
    public static final String LOOKUP_FIELD_ICON_FIELD = "lookupFieldIcon";
    public static final String LOOKUP_VIEW_NAME_FIELD = "lookupViewName";
    public static final String LOOKUP_QUERY_FIELD = "lookupQuery";
    public static final String LOOKUP_ORDER_FIELD = "lookupOrder";
    public static final String REGEX_FIELD = "regex";
    /**
     * The constant name differs from the stored field name, which is "fieldMessage".
     */
    public static final String PLACEHOLDER_FIELD = "fieldMessage";
    public static final String WIDGET_TYPE_FIELD = "widgetType";
    public static final String WIDGET_STYLE_FIELD = "widgetStyle";
    public static final String CAN_ADD_FIELD = "canAdd";
    public static final String CAN_DRILL_DOWN = "canDrillDown";
    public static final String IN_NEW_TAB_FIELD = "newTab";
    public static final String IS_SEARCHABLE = "isSearchable";
    public static final String SEPARATE_THOUSANDS_FIELD = "separateThousands";
    public static final String DECIMAL_PLACES_FIELD = "decimalPlaces";
    /**
     * Unlike the camel-case names around them, these two stored names use underscores.
     */
    public static final String MIN_VALUE_FIELD = "min_value";
    public static final String MAX_VALUE_FIELD = "max_value";
    public static final String LOOKUP_FIELD_GROUP = "lookupFieldGroup";

    @Override
    public void beforeInsert(EntityDTO currentRecord) {
        beforeSave(currentRecord);

        validateFieldFormatIsNotLookupForTextType(currentRecord);
        validateLookupFieldNonUniqueValues(currentRecord);

        validateAutocompleteTreeFieldFormat(currentRecord);

        MinMAxFieldFormatValidatorEnum.validate(currentRecord);
    }

    @Override
    public void afterInsert(EntityDTO currentRecord) {
        // The lookup query is compiled only after the record is stored. afterUpdate delegates
        // here, so inserts and updates run the same check.
        validateLookupQuery(currentRecord);
    }

    @Override
    public void beforeUpdate(EntityDTO currentRecord, EntityDTO oldRecord) {
        // Ids below 10 count as system formats, so an update of id 7 throws before any
        // normalization, while id 10 passes.
        ValidationUtils.validateTrue(!isSystemFormat(currentRecord), "Формат поля не может быть изменен, т.к. является системным.");
        beforeSave(currentRecord);

        validateFieldFormatIsNotLookupForTextType(currentRecord);
        // Update-only check: a format already used as a search format by ENTITYFIELD rows may not
        // start using the record variable in its query.
        validateFieldFormatIfUsedAsSearch(currentRecord);
        validateLookupFieldNonUniqueValues(currentRecord);

        validateAutocompleteTreeFieldFormat(currentRecord);

        MinMAxFieldFormatValidatorEnum.validate(currentRecord);
    }

    @Override
    public void afterUpdate(EntityDTO currentRecord, EntityDTO oldRecord) {
        afterInsert(currentRecord);
    }

    private void beforeSave(EntityDTO currentRecord) {
        // When widgetType is empty, it is first derived from the legacy fieldStyle. The next line
        // then rewrites fieldStyle and patternType from widgetType, so widgetType wins whenever
        // both are set. Example: a record with only fieldStyle AUTOCOMPLETE_GRID gets widgetType
        // AUTOCOMPLETE_GRID with drill-down and search on, then patternType LOOKUP_ENTITY.
        if (currentRecord.isFieldEmpty(WIDGET_TYPE_FIELD)) {
            setNewStyleFields(currentRecord);
        }
        setOldStyleFieldsByWidgetType(currentRecord);
        // widgetType is read after the legacy fields are synchronized. Calendar and rating widgets
        // always store INTEGER, whatever type was entered.
        WidgetType widgetType = WidgetType.fromString(currentRecord.getAsString(WIDGET_TYPE_FIELD));
        if (WidgetType.CALENDAR.equals(widgetType) || WidgetType.RATING.equals(widgetType)) {
            currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.INTEGER.getDataType());
        }
        // Captured after setOldStyleFieldsByWidgetType but before the setIfEmpty defaults below.
        // The AUTOCOMPLETE_GRID test therefore sees the style as it stood at this point, not a
        // default added later.
        String fieldStyle = currentRecord.getAsString(FIELD_STYLE_FIELD);
        String lookupEntity = currentRecord.getAsString(LOOKUP_ENTITY_FIELD);

        FFPatternType patternType = FFPatternType.fromString(currentRecord.getAsString(PATTERN_TYPE_FIELD));
        // An unrecognized or empty pattern type returns here. This also skips the system-case
        // conversion of lookupField and lookupFieldDisplay at the end of the method.
        if (patternType == null) {
            return;
        }
        if (patternType == FFPatternType.LOOKUP_ENTITY) {
            if (CommonUtils.isEmpty(lookupEntity)) {
                throw new ValidationException("Lookup Entity can not be NULL");
            }

            // The lookup entity name is resolved within the record's workspace. A missing name or
            // an unknown entity stops the save.
            Integer lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(currentRecord.getAsInteger(FieldNameConstants.WORKSPACE_ID), lookupEntity);
            if (CommonUtils.isEmpty(lookupEntityTypeId)) {
                throw new ValidationException("Lookup Entity '" + lookupEntity + "' not found");
            }

            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(lookupEntityTypeId);
            //устанавливаем значение по умолчанию
            currentRecord.setIfEmpty(LOOKUP_FIELD_FIELD, lookupEntityDescription.getKeyFieldName());
            EntityField lookupField = lookupEntityDescription.getEntityFieldOrThrowException(currentRecord.getAsString(LOOKUP_FIELD_FIELD));
            currentRecord.set(FIELD_TYPE_FIELD, lookupField.getFieldType());

            // Default caption from the lookup entity, e.g. display name "Clients" and table
            // "CLIENT" give "Clients (CLIENT)".
            currentRecord.setIfEmpty(FieldNameConstants.DISPLAY_NAME, lookupEntityDescription.getDisplayName() + " (" + lookupEntityDescription.getTableName() + ")");
            currentRecord.setIfEmpty(FIELD_STYLE_FIELD, FieldStyle.AUTOCOMPLETE.getName());
            currentRecord.setIfEmpty(LOOKUP_FIELD_FIELD, lookupEntityDescription.getKeyFieldName());

            // An autocomplete grid needs display settings, and the display's table must equal the
            // lookup entity, ignoring case. lookupEntity cannot be empty here because it was
            // checked above.
            if (FieldStyle.AUTOCOMPLETE_GRID.getName().equalsIgnoreCase(fieldStyle)) {
                validateLookupViewName(currentRecord);
                DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(currentRecord.getAsString(LOOKUP_VIEW_NAME_FIELD));
                if (!lookupEntity.equalsIgnoreCase(displayDescription.getTableName())) {
                    throw new ValidationException("Таблица '" + displayDescription.getTableName() + "' настроек отображения " + displayDescription.getViewName() + " не соответствует таблице '" + lookupEntity + "' в формате поля");
                }
            }
        } else if (patternType == FFPatternType.LOOKUP_LIST) {
            // List lookups default to a combobox and need their values in pattern. The values are
            // parsed into a map and each one is checked against the declared field type.
            currentRecord.setIfEmpty(FIELD_STYLE_FIELD, FieldStyle.COMBOBOX.getName());
            ValidationUtils.validateNotEmpty(currentRecord.getAsString(PATTERN_FIELD), "Укажите значения выпадающего списка в поле pattern");
            Map<String, String> valuesMap = FieldFormatUtils.parseLookupListValues(currentRecord.getAsString(PATTERN_FIELD));
            FieldFormatUtils.validateLookupListValuesTypes(valuesMap, SystemDataType.fromString(currentRecord.getAsString(FIELD_TYPE_FIELD)));
        } else if (patternType == FFPatternType.LOOKUP_WITH_ICON) {
            // Same parse and type check as the plain list, but without the preceding non-empty
            // check on pattern.
            currentRecord.setIfEmpty(FIELD_STYLE_FIELD, FieldStyle.COMBOBOX_WITH_ICON.getName());
            Map<String, String> valuesMap = FieldFormatUtils.parseLookupListValues(currentRecord.getAsString(PATTERN_FIELD));
            FieldFormatUtils.validateLookupListValuesTypes(valuesMap, SystemDataType.fromString(currentRecord.getAsString(FIELD_TYPE_FIELD)));
        } else if (patternType == FFPatternType.COMMENT_LIST) {
            // Comment and attachment lists always get their own style and the VIRTUAL data type,
            // overwriting any entered values.
            currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.COMMENT_LIST.getName());
            currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.VIRTUAL.getDataType());
        } else if (patternType == FFPatternType.ATTACHMENT_LIST) {
            currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.ATTACHMENT_LIST.getName());
            currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.VIRTUAL.getDataType());
        } else if (patternType.isVirtualJoinType()) {
            // For virtual joins the style comes from the linked display. A hierarchy field takes
            // precedence and gives SUBGRID_TREE; otherwise a bar or pie chart view picks the chart
            // style, and anything else gives SUBGRID.
            validateLookupViewName(currentRecord);
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(currentRecord.getAsString(LOOKUP_VIEW_NAME_FIELD));
            if (displayDescription.getHierarchyField() != null) {
                currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.SUBGRID_TREE.getName());
            } else if (displayDescription.getViewType() == ViewType.BAR_CHART) {
                currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.BARCHART.getName());
            } else if (displayDescription.getViewType() == ViewType.PIE_CHART) {
                currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.PIECHART.getName());
            } else {
                currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.SUBGRID.getName());
            }
            // A collapsed subgrid stores a STRING value; every other virtual join stays VIRTUAL.
            if (WidgetType.SUBGRID_COLLAPSED.equals(widgetType)) {
                currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.STRING.getDataType());
            } else {
                currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.VIRTUAL.getDataType());
            }
        }
        // Runs for every recognized pattern type, so lookup field names are stored in the system
        // case.
        currentRecord.set(LOOKUP_FIELD_FIELD, CommonUtils.toSystemCase(currentRecord.getAsString(LOOKUP_FIELD_FIELD)));
        currentRecord.set(LOOKUP_FIELD_DISPLAY_FIELD, CommonUtils.toSystemCase(currentRecord.getAsString(LOOKUP_FIELD_DISPLAY_FIELD)));
    }

    private void setNewStyleFields(EntityDTO fieldFormatDTO) {
        // Repeats the caller's empty check, so the method leaves an existing widgetType untouched
        // when called on its own.
        if (!fieldFormatDTO.isFieldEmpty(WIDGET_TYPE_FIELD)) {
            return;
        }
        // An empty or unknown fieldStyle yields an empty Optional, and nothing is set. Styles
        // without a branch below also leave widgetType empty.
        Optional<FieldStyle> optionalFieldStyle = FieldStyle.fromString(fieldFormatDTO.getAsString(FIELD_STYLE_FIELD));
        optionalFieldStyle.ifPresent(fieldStyle -> {
            String pattern = fieldFormatDTO.getAsString(PATTERN_FIELD);
            String lookupEntity = fieldFormatDTO.getAsString(LOOKUP_ENTITY_FIELD);

            if (fieldStyle == FieldStyle.AUTOCOMPLETE) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                // The flags use set, not setIfEmpty, so they overwrite values already in the
                // record.
                fieldFormatDTO.set(CAN_DRILL_DOWN, true);
            } else if (fieldStyle == FieldStyle.AUTOCOMPLETE_GRID) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE_GRID.getName());
                fieldFormatDTO.set(CAN_DRILL_DOWN, true);
                fieldFormatDTO.set(IS_SEARCHABLE, true);
            } else if (fieldStyle == FieldStyle.AUTOCOMPLETE_TREE) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE_TREE.getName());
                fieldFormatDTO.set(CAN_DRILL_DOWN, true);
                fieldFormatDTO.set(IS_SEARCHABLE, true);
            } else if (fieldStyle == FieldStyle.NO_GLASS_AUTOCOMPLETE) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                fieldFormatDTO.set(CAN_DRILL_DOWN, false);
                fieldFormatDTO.set(IS_SEARCHABLE, true);
            } else if (fieldStyle == FieldStyle.ADDABLE_AUTOCOMPLETE) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                fieldFormatDTO.set(CAN_ADD_FIELD, true);
                fieldFormatDTO.set(CAN_DRILL_DOWN, false);
                fieldFormatDTO.set(IS_SEARCHABLE, true);
            } else if (fieldStyle == FieldStyle.SUBGRID) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.SUBGRID.getName());
            } else if (fieldStyle == FieldStyle.COMBOBOX) {
                // A combobox bound to a lookup entity becomes an autocomplete widget; without an
                // entity it stays a plain combobox.
                if (!CommonUtils.isEmpty(lookupEntity)) {
                    fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                } else {
                    fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.COMBOBOX.getName());
                }
                fieldFormatDTO.set(CAN_ADD_FIELD, false);
            } else if (fieldStyle == FieldStyle.ADDABLE_COMBOBOX) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                fieldFormatDTO.set(CAN_ADD_FIELD, true);
                fieldFormatDTO.set(IS_SEARCHABLE, false);
            } else if (fieldStyle == FieldStyle.COMBOBOX_WITH_ICON) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.COMBOBOX_WITH_ICON.getName());
            } else if (fieldStyle == FieldStyle.BUTTON) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.BUTTON.getName());
            } else if (fieldStyle == FieldStyle.CONCATENATION) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.CONCATENATION.getName());
            } else if (fieldStyle == FieldStyle.CHECKBOX) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.CHECKBOX.getName());
            } else if (fieldStyle == FieldStyle.CHECKBOX_LIST_VERTICAL) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.CHECKBOX_LIST.getName());
                fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.VERTICAL.getName());
            } else if (fieldStyle == FieldStyle.CHECKBOX_LIST_HORIZONTAL) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.CHECKBOX_LIST.getName());
                fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.HORIZONTAL.getName());
            } else if (fieldStyle == FieldStyle.RADIO_LIST_VERTICAL) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.RADIO_LIST.getName());
                fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.VERTICAL.getName());
            } else if (fieldStyle == FieldStyle.RADIO_LIST_HORIZONTAL) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.RADIO_LIST.getName());
                fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.HORIZONTAL.getName());
            } else if (fieldStyle == FieldStyle.TEXTAREA) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.TEXT.getName());
                fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.PLAINT_TEXT.getName());
            } else if (FieldStyle.CODE.equals(fieldStyle)) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.TEXT.getName());
                // Code and rich-text styles keep their sub-style in pattern. This parses it back,
                // reversing what setOldStyleFieldsByWidgetType writes for TEXT widgets.
                fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.fromString(pattern));
            } else if (FieldStyle.RICHTEXT.equals(fieldStyle)) {
                fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.TEXT.getName());
                fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.fromString(pattern));
            }
        });
    }

    private void validateLookupViewName(EntityDTO fieldFormatDTO) {
        if (fieldFormatDTO.isFieldEmpty(LOOKUP_VIEW_NAME_FIELD)) {
            // The message names the field by its caption in the FIELDFORMAT entity type, not by
            // its stored name.
            throw new ValidationException("Укажите настройки отображения в поле " + EntityTypeUtils.getFieldCaption("FIELDFORMAT", LOOKUP_VIEW_NAME_FIELD));
        }
    }

    private void validateLookupQuery(EntityDTO currentRecord) {
        if (!CommonUtils.isEmpty(currentRecord.getAsString(LOOKUP_QUERY_FIELD))) {
            // Wraps the query as the statement "String __query = <query>", with CR, LF and tab
            // replaced by spaces, so the text compiles as one line. It declares an EntityDTO
            // parameter named record, which is the variable checkForRecordInQuery looks for.
            // Example: query "\"id > 5\"" becomes String __query = "id > 5".
            JavaCodeValidator.builtClassAndValidateScript(
                    String.class.getSimpleName() + " __query = " + currentRecord.getAsString(LOOKUP_QUERY_FIELD)
                            .replace("\r", " ")
                            .replace("\n", " ")
                            .replace("\t", " "),
                    currentRecord.getTableName(),
                    currentRecord.getKeyValue(),
                    LOOKUP_QUERY_FIELD,
                    String.class.getSimpleName(), "__query",
                    EntityDTO.class.getSimpleName() + " " + "record");
        }
    }

    @Override
    public void beforeDelete(EntityDTO entityDTO) {
        // System formats cannot be deleted. Each reference check throws on the first table that
        // holds references, listing the ids. ENTITYFIELD is checked twice, once as the field
        // format and once as the search field format.
        ValidationUtils.validateTrue(!isSystemFormat(entityDTO), "Формат поля не может быть удален, т.к. является системным.");
        validateRelations("ENTITYFIELD", FIELD_FORMAT_ID, entityDTO.getId());
        validateRelations("ENTITYFIELD", "searchFieldFormatId", entityDTO.getId());
        validateRelations("DisplaySearchField", FIELD_FORMAT_ID, entityDTO.getId());
        validateRelations("DASHBOARDFIELD", FIELD_FORMAT_ID, entityDTO.getId());
    }

    private Boolean isSystemFormat(EntityDTO entityDTO) {
        // Ids below 10 are system formats. A null id fails on unboxing with a
        // NullPointerException.
        return entityDTO.getId() < 10;
    }

    /**
     * The first %s takes the referencing table, the second the comma-joined ids.
     */
    final String HAS_REF_OBJECTS_MSG = "Формат поля не может быть удален, т.к. на него ссылается записи в таблице %s с номерами %s";

    void validateRelations(String refTableName, String refFieldName, Integer ffId) {
        // Example: ENTITYFIELD rows 12 and 40 referencing this format produce a message ending
        // "ENTITYFIELD с номерами 12, 40".
        List<Integer> relatedIds = ValidationUtils.getReferencedIds(refTableName, refFieldName, ffId);
        if (!CommonUtils.isEmpty(relatedIds)) {
            throw new ValidationException(String.format(HAS_REF_OBJECTS_MSG, refTableName, CommonUtils.join(relatedIds, ", ")));

        }
    }

    private void validateFieldFormatIsNotLookupForTextType(EntityDTO fieldFormatDTO) {
        FFPatternType patternType = FFPatternType.fromString(fieldFormatDTO.getAsString(PATTERN_TYPE_FIELD));
        // Runs after beforeSave. For LOOKUP_ENTITY the field type has by then been replaced with
        // the referenced column's type, so the TEXT test applies to that column.
        if (patternType != null && patternType.isLookupType() && SystemDataType.fromString(fieldFormatDTO.getAsString(FIELD_TYPE_FIELD)).equals(SystemDataType.TEXT)) {
            throw new ValidationException("Нельзя создать формат поля типа 'текст' с шаблоном 'lookup'.");
        }
    }

    private void validateFieldFormatIfUsedAsSearch(EntityDTO currentRecord) {
        // The skipEntityValidation environment flag disables this check entirely.
        if (ContextUtils.getBooleanEnvVar("skipEntityValidation", false)) {
            return;
        }
        if (checkForRecordInQuery(currentRecord)) {
            // Finds ENTITYFIELD rows using this format as their search format. Any match rejects
            // the update and lists those rows' keys.
            List<EntityDTO> affectedFields = QueryUtils.getRecordList("ENTITYFIELD", "searchFieldFormatId" + " = " + currentRecord.getKeyValue());
            if (!affectedFields.isEmpty()) {
                throw new ValidationException(String.format(
                        "В форматах полей, которые используются как форматы поля поиска, нельзя использовать переменную record в поле 'Запрос'. " +
                                "Данный формат поля используется как формат поля для поиска в полях [%s].",
                        affectedFields.stream().map(f -> f.getKeyValue().toString()).collect(Collectors.joining(", "))
                        ));
            }
        }
    }

    public static boolean checkForRecordInQuery(EntityDTO fieldFormatRecord) {
        // True only for a non-VIRTUAL type with a non-empty query whose text contains "record".
        // This is a plain substring test, so a name such as recordCount also matches.
        return !SystemDataType.fromString(fieldFormatRecord.getAsString(FIELD_TYPE_FIELD)).equals(SystemDataType.VIRTUAL)
                && !CommonUtils.isEmpty(fieldFormatRecord.getAsString(FieldFormatSystemLogic.LOOKUP_QUERY_FIELD))
                && fieldFormatRecord.getAsString(FieldFormatSystemLogic.LOOKUP_QUERY_FIELD).contains("record");
    }

    public static void validateAutocompleteTreeFieldFormat(EntityDTO fieldFormatRecord) {
        // Only AUTOCOMPLETE_TREE widgets are checked; every other widget type returns at once.
        if (Boolean.FALSE.equals(WidgetType.AUTOCOMPLETE_TREE.equals(WidgetType.fromString(fieldFormatRecord.getAsString(FieldFormatSystemLogic.WIDGET_TYPE_FIELD))))) {
            return;
        }
        // A tree needs a linked display that defines a hierarchy field.
        if (fieldFormatRecord.isFieldEmpty(FieldFormatSystemLogic.LOOKUP_VIEW_NAME_FIELD)) {
            throw new ValidationException("Укажите связанный экран");
        }
        DisplayDescription lookupDisplayDescription = CacheManager.getInstance().getDisplayDescription(fieldFormatRecord.getAsString(FieldFormatSystemLogic.LOOKUP_VIEW_NAME_FIELD));
        String hierarchyField = lookupDisplayDescription.getHierarchyField();
        if (CommonUtils.isEmpty(hierarchyField)) {
            throw new ValidationException("Для связанного экрана не указано поле иерархии");
        }

        // The hierarchy field's type is read from the lookup entity, found by name alone without
        // the workspace. It must equal the format's type; e.g. an INTEGER parent field and a
        // STRING format raise the localized error with both types and the view name.
        SystemDataType ddDataType = CacheManager.getInstance().getEntityDescription(fieldFormatRecord.getAsString(FieldFormatSystemLogic.LOOKUP_ENTITY_FIELD)).getEntityFieldOrThrowException(hierarchyField).getSystemDataType();
        SystemDataType ffDataType = SystemDataType.fromString(fieldFormatRecord.getAsString(FieldFormatSystemLogic.FIELD_TYPE_FIELD));
        if (Boolean.FALSE.equals(ffDataType.equals(ddDataType))) {
            throw new LocalizedValidationException("FieldFormatSystemLogic.validateAutocompleteTreeFieldFormatMessage",
                    fieldFormatRecord.getDisplayTag(),
                    ffDataType,
                    fieldFormatRecord.getAsString(FieldFormatSystemLogic.LOOKUP_VIEW_NAME_FIELD),
                    ddDataType);
        }
    }

    private void setOldStyleFieldsByWidgetType(EntityDTO fieldFormatDTO) {
        WidgetType widgetType = WidgetType.fromString(fieldFormatDTO.getAsString(WIDGET_TYPE_FIELD));
        // A null or unknown widgetType leaves the legacy fields as they are.
        if (widgetType != null) {
            WidgetStyle widgetStyle = WidgetStyle.fromString(fieldFormatDTO.getAsString(WIDGET_STYLE_FIELD));
            if (Arrays.asList(WidgetType.AUTOCOMPLETE, WidgetType.AUTOCOMPLETE_GRID, WidgetType.AUTOCOMPLETE_TREE, WidgetType.AUTOCOMPLETE_WITH_ICON).contains(widgetType)) {
                // Flag defaults only fill gaps. patternType is always forced to LOOKUP_ENTITY,
                // which makes beforeSave resolve the lookup entity and default lookupField.
                fieldFormatDTO.setIfEmpty(CAN_DRILL_DOWN, true);
                fieldFormatDTO.setIfEmpty(CAN_ADD_FIELD, false);
                fieldFormatDTO.setIfEmpty(IS_SEARCHABLE, true);

                fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.LOOKUP_ENTITY.getName());
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.AUTOCOMPLETE.getName());

                if (WidgetType.AUTOCOMPLETE_TREE == widgetType) {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.AUTOCOMPLETE_TREE.getName());
                } else if (WidgetType.AUTOCOMPLETE_GRID == widgetType) {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.AUTOCOMPLETE_GRID.getName());
                } else {
                    // Plain autocomplete: canAdd takes priority and gives ADDABLE_AUTOCOMPLETE;
                    // otherwise drill-down switched off gives NO_GLASS_AUTOCOMPLETE, and with both
                    // defaults the style stays AUTOCOMPLETE.
                    boolean canAdd = fieldFormatDTO.getAsBooleanNullSub(CAN_ADD_FIELD, false);
                    boolean canDrillDown = fieldFormatDTO.getAsBooleanNullSub(CAN_DRILL_DOWN, false);
                    if (canAdd) {
                        fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.ADDABLE_AUTOCOMPLETE.getName());
                    } else if (!canDrillDown) {
                        fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.NO_GLASS_AUTOCOMPLETE.getName());
                    }
                }
                // A non-searchable widget ends up as COMBOBOX whatever style was picked above,
                // tree and grid included.
                if (!fieldFormatDTO.getAsBooleanNullSub(IS_SEARCHABLE, true)) {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.COMBOBOX.getName());
                }
            } else if (WidgetType.SUBGRID == widgetType) {
                fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.VJ_ADD_ONE.getName());
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.SUBGRID.getName());
            } else if (WidgetType.COMBOBOX == widgetType || WidgetType.COMBOBOX_WITH_ICON == widgetType) {
                fieldFormatDTO.setIfEmpty(CAN_DRILL_DOWN, false);
                fieldFormatDTO.setIfEmpty(CAN_ADD_FIELD, false);
                // The legacy style is the widget type's own name. The pattern type depends on
                // whether a lookup entity is set.
                fieldFormatDTO.set(FIELD_STYLE_FIELD, widgetType.getName());
                if (!fieldFormatDTO.isFieldEmpty(LOOKUP_ENTITY_FIELD)) {
                    fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.LOOKUP_ENTITY.getName());
                } else if (WidgetType.COMBOBOX_WITH_ICON.equals(widgetType)) {
                    fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.LOOKUP_WITH_ICON.getName());
                } else {
                    fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.LOOKUP_LIST.getName());
                }
            } else if (WidgetType.CHECKBOX_LIST == widgetType) {
                // Only VERTICAL selects the vertical style; any other or missing widgetStyle gives
                // the horizontal one.
                fieldFormatDTO.set(FIELD_STYLE_FIELD, (widgetStyle == WidgetStyle.VERTICAL ? FieldStyle.CHECKBOX_LIST_VERTICAL : FieldStyle.CHECKBOX_LIST_HORIZONTAL).getName());
            } else if (WidgetType.RADIO_LIST == widgetType) {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, (widgetStyle == WidgetStyle.VERTICAL ? FieldStyle.RADIO_LIST_VERTICAL : FieldStyle.RADIO_LIST_HORIZONTAL).getName());
            } else if (WidgetType.LINK_TO_RECORD == widgetType) {
                if (fieldFormatDTO.getAsBooleanNullSub(IN_NEW_TAB_FIELD, false)) {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.HTML_SIMPLE_TAB.getName());
                } else {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.HTML_SIMPLE.getName());
                }
            } else if (WidgetType.TEXT == widgetType) {
                // Java and SQL styles become CODE with the lower-case style name in pattern; FULL,
                // FULL_INLINE and SIMPLE become RICHTEXT with the upper-case name.
                // setNewStyleFields reads these values back from pattern.
                if (widgetStyle == WidgetStyle.JAVA || widgetStyle == WidgetStyle.SQL) {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.CODE.getName());
                    fieldFormatDTO.set(PATTERN_FIELD, CommonUtils.toLowerCase(widgetStyle.getName()));
                } else if (Arrays.asList(WidgetStyle.FULL, WidgetStyle.FULL_INLINE, WidgetStyle.SIMPLE).contains(widgetStyle)) {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.RICHTEXT.getName());
                    fieldFormatDTO.set(PATTERN_FIELD, CommonUtils.toUpperCase(widgetStyle.getName()));
                } else {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.TEXTAREA.getName());
                }
            } else if (WidgetType.RATING.equals(widgetType)) {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.RATING.getName());
            }
            // Widget types without a branch here, such as CALENDAR or BUTTON, fall back to the
            // widget type name as fieldStyle when it is still empty.
            fieldFormatDTO.setIfEmpty(FIELD_STYLE_FIELD, widgetType.getName());
        }
    }

    private void validateLookupFieldNonUniqueValues(EntityDTO fieldFormat) {
        // Inactive formats and widgets outside the autocomplete family skip the check.
        if (!fieldFormat.isActive()) {
            return;
        }
        WidgetType widgetType = WidgetType.fromString(fieldFormat.getAsString(WIDGET_TYPE_FIELD));
        if (Boolean.FALSE.equals(WidgetTypeUtils.isAutocompleteFamily(widgetType))) {
            return;
        }
        EntityDescription lookupEntityDescription = CacheManager.getInstance()
                .getEntityDescription(
                        fieldFormat.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                        fieldFormat.getAsString(LOOKUP_ENTITY_FIELD)
                );
        // For the autocomplete widget types mapped in setOldStyleFieldsByWidgetType, beforeSave
        // has already defaulted lookupField to the key field. A lookup on the key field needs no
        // further check.
        String lookupField = fieldFormat.getAsString(LOOKUP_FIELD_FIELD);
        if (lookupField.equalsIgnoreCase(lookupEntityDescription.getKeyFieldName())) {
            return;
        }

        // A non-key lookup field must have a unique constraint on the lookup entity, or the save
        // fails.
        if (!lookupEntityDescription.isUniqueField(lookupField)) {
            throw new LocalizedValidationException("FieldFormatSystemLogic.noUniqueConstraintForLookupField",
                    lookupField, lookupEntityDescription.getTableName());
        }

        // Duplicates already present in the data do not block the save. They only add a warning
        // that includes the query which finds them.
        if (EntityConstraintUtils.checkNonUniqueValues(lookupEntityDescription, Collections.singletonList(lookupField))) {
            String checkQuery = EntityConstraintUtils.getNonUniqueValuesQuery(lookupEntityDescription, Collections.singletonList(lookupField));
            String messageText = LocalizationService.getInstance().getLocalizedSystemMessage(
                    "FieldFormatSystemLogic.nonUniqueValuesForLookupField", lookupField, lookupEntityDescription.getTableName(), checkQuery);
            ContextUtils.addMessage(messageText, MessageType.WARNING);
        }
    }

}

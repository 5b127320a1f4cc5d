/*
 * Creates, looks up and maintains display settings, the "Display" records that describe details
 * and list views of an entity type, along with their relations, search fields and user settings.
 * The create path runs from createDefaultDisplaySettings to createDisplaySettings, which first
 * looks for an existing record by entity type, view type and usage type, then by view name in the
 * workspace, and inserts only if both lookups find nothing. Saving system settings checks update
 * rights, builds an optional JSON filter and writes form definitions. Field removal runs from
 * entity type to each Display and then to each of its DisplayUserSettings, pruning group-by and
 * order-by lists and deactivating aggregations. Localization rewrites labels inside a form
 * definition according to its view type.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SelectionType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;

import static java.lang.String.format;
import static java.util.Arrays.asList;
import static java.util.Objects.nonNull;
import static java.util.regex.Pattern.compile;
import static ru.ip.server.FieldNameConstants.DISPLAY_NAME;
import static ru.ip.server.FieldNameConstants.IS_ACTIVE;
import static ru.ip.server.FieldNameConstants.SHORT_NAME;
import static ru.ip.server.FieldNameConstants.WORKSPACE_ID;
import static ru.ip.server.presentation.ViewType.isListType;
import static ru.ip.server.utils.CommonUtils.isEmpty;
import static ru.ip.server.utils.CommonUtils.size;
import static ru.ip.server.utils.CommonUtils.toSystemCase;
import static ru.ip.server.utils.ExceptionUtils.getCauseMessage;

public class DisplayUtils {

    /**
     * Shared logger; it reports skipped, already registered and failed updates, and none of these
     * stops the calling flow.
     */
    private static final Log log = Log.getLogger(DisplayUtils.class.getName());

    /**
     * Format template for a whole-word, case-insensitive match: %s takes the field name, (?i)
     * turns off case, and \b anchors both ends.
     */
    private static final String REGEX_FIELD_ONE_WORD_IGNORE_CASE = "(?i)\\b%s\\b";

    /**
     * Private constructor; every member is static, so instances are never needed.
     */
    private DisplayUtils() {
    }

    /**
     * Создает настройки по умолчанию (details, list) для сущности.
     *
     * @param entityType сущность
     */
    public static void createDefaultDisplaySettings(final EntityDTO entityType) {
        // Inactive entity types get no default display or search settings at all.
        if (!entityType.isActive())
            return;

        // The data source type is read from the entity's "dsType" value and decides below whether
        // defaults are built.
        final SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));

        // Entity types backed by a QUERY source get neither displays nor search fields; every
        // other source type gets a DETAILS and a LIST display plus search fields.
        if (dsType != SourceType.QUERY) {
            // Настройки отображения
            createDisplaySettings(entityType, ViewType.DETAILS, ViewUsageType.DEFAULT);
            // createDisplaySettings returns early when a matching record already exists, so
            // calling this method again adds no duplicates.
            createDisplaySettings(entityType, ViewType.LIST, ViewUsageType.DEFAULT);

            // Поля фильтра
            SearchFieldUtils.createSearchFieldsByEntityType(entityType.getKeyValue());
        }
    }

    /**
     * Получить настройки отображения сущности.
     *
     * @param entityTypeId  ИД сущности
     * @param viewType      Тип настроек отображения
     * @param viewUsageType Тип использования настроек отображения
     * @return настройки отображения
     */
    public static EntityDTO getDisplaySettings(final Integer entityTypeId, final ViewType viewType, final ViewUsageType viewUsageType) {
        // The where clause lowercases only the bound parameters, so it matches a row only when the
        // stored displayType and usageType are already lower-case; the parameter case does not
        // matter.
        return QueryUtils.select()
                .from("Display")
                .where("entityTypeId=:etid and displayType=lower(:dstype) and usageType=lower(:ustype)")
                .bind("etid", entityTypeId)
                .bind("dstype", viewType.getName())
                .bind("ustype", viewUsageType.getName())
                .getRecord();
    }

    /**
     * Создание настроек отображения.
     * @param entityType сущность
     * @param viewType тип отображения
     * @return ИД настроек отображения
     */
    public static Integer createDisplaySettings(final EntityDTO entityType, final ViewType viewType, final ViewUsageType viewUsageType) {
        // The key is read before the active check so that the skip message can name the entity
        // type.
        final Integer entityTypeId = entityType.getKeyValue();
        // Inactive entity types yield null instead of an id, and callers must allow for that.
        if (!entityType.isActive()) {
            log.info("EntityType " + entityTypeId + " is inactive. Skip createDisplaySettings.");
            return null;
        }

        // First idempotency check: a record with the same entity type, view type and usage type is
        // reused, and its key is returned.
        EntityDTO checkExistsDS = getDisplaySettings(entityTypeId, viewType, viewUsageType);
        if (checkExistsDS != null && !checkExistsDS.isEmpty()) {
            log.trace("DisplaySettings already exists for entityTypeId=" + entityTypeId +
                    ", viewType=" + viewType.getName());
            return checkExistsDS.getKeyValue();
        }

        // The workspace comes from the entity's own workspaceId and supplies the prefix for the
        // short name and the scope for the view name check.
        final Workspace ws = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(WORKSPACE_ID));

        // Short name pattern is workspace short name, table name, view type name and usage type
        // name joined by dots, and it is converted to system case before it is stored.
        String shortName = ws.getShortName() + "." + entityType.getAsString("tableName")
                + "." + viewType.getName() + "." + viewUsageType.getName();

        // The view name has no usage type part, so two usage types of one view type in a workspace
        // end up with the same view name.
        String viewName = entityType.getAsString("tableName");
        // todo для дашборда viewName?
        if (viewType != ViewType.LIST) {
            // Only LIST keeps the bare table name; DETAILS, for example, becomes table name, an
            // underscore and the DETAILS view type name.
            viewName = viewName + "_" + viewType.getName();
        }

        // экранирование кавычек для SQL-литерала
        final String viewNameLiteral = viewName == null ? null : viewName.replace("'", "''");
        // Second check, by view name within the workspace: an existing record with that name is
        // returned with a warning and nothing new is inserted. Because of this, a second usage
        // type of the same view type returns the first record's id.
        if (QueryUtils.isExist("Display", "workspaceId=" + ws.getWorkspaceId()
                + " and viewName='" + viewNameLiteral + "'")) {
            final EntityDTO e = QueryUtils.select().from("Display")
                    .where("workspaceId=" + ws.getWorkspaceId()
                            + " and viewName='" + viewNameLiteral + "'").getRecord();
            log.warn(viewUsageType.getName() + " display with viewName='" + viewName + "' already registered in workspace "
                    + ws.getSignature() + " with id=" + e.getKeyValue());
            return e.getKeyValue();
        }

        // Display name is the entity display name, a dash, then the view type's display name.
        String displayName = entityType.getAsString(DISPLAY_NAME) + " - "
                + ViewType.getDisplayName(viewType);

        EntityDTO displayDTO = new EntityDTO("Display");

        displayDTO.set("entityTypeId", entityTypeId);
        displayDTO.set(WORKSPACE_ID, ws.getWorkspaceId());
        displayDTO.set("displayType", viewType.getName());
        displayDTO.set("usageType", viewUsageType.getName());
        displayDTO.set(SHORT_NAME, toSystemCase(shortName));
        displayDTO.set("viewName", toSystemCase(viewName));
        displayDTO.set(DISPLAY_NAME, displayName);
        // Only list-like view types get a selection type, and it is always FILTER.
        if (ViewType.isListType(viewType))
            displayDTO.set("selectionType", SelectionType.FILTER.getName());

        // The new id is read from the DTO right after the insert and returned to the caller.
        displayDTO.doInsert();

        return displayDTO.getKeyValue();
    }

    /**
     * Получить имя записи конфигурации связи настроек отображений.
     * Имя формируется следующим образом:
     * parentDisplay.displayName (или "FF " + parentFieldFormat.displayName) -> dependDisplay.displayName
     *
     * @param dsr запись конфигурации связи
     * @return имя конфигурации связи
     */
    public static String getDisplaySettingsRelationName(final EntityDTO dsr) {
        // Builds "parent -> depend", with two spaces on each side of the arrow.
        StringBuilder sb = new StringBuilder();

        // A parent display takes priority over a parent field format; when neither id is set the
        // name starts directly with the arrow.
        if (dsr.getAsInteger("parentDisplaySettingsId") != null) {
            DisplayDescription pDD = new DisplayDescription(dsr.getAsInteger("parentDisplaySettingsId"));
            sb.append(pDD.getDisplayName());
        }
        else if (dsr.getAsInteger("parentFieldFormatId") != null) {
            FieldFormat fFormat = new FieldFormat((dsr.getAsInteger("parentFieldFormatId")));
            // "FF " marks that the parent is a field format, not a display.
            sb.append("FF ").append(fFormat.getDisplayName());
        }

        // The depend display id is read without a null check, so every relation record needs it.
        DisplayDescription dDD = new DisplayDescription(dsr.getAsInteger("dependDisplaySettingsId"));
        sb.append("  ->  ").append(dDD.getDisplayName());

        return sb.toString();
    }

    /**
     * Актуализирует поля настроек отображения в конфигурации связи настроек отображений.
     *
     * @param entityDTO EntityDTO
     */
    public static void beforeSaveSetDSRelationFields(final EntityDTO entityDTO) {
        // A name the user has entered is kept; one is generated only when the name is empty.
        if (isEmpty(entityDTO.getAsString(DISPLAY_NAME))) {
            entityDTO.set(DISPLAY_NAME, getDisplaySettingsRelationName(entityDTO));
        }
    }

    /**
     * Актуализирует поля настроек отображений в конфигурации элемента связи настроек отображений.
     *
     * @param entityDTO EntityDTO
     */
    public static void beforeSaveSetDSRelationEntryFields(final EntityDTO entityDTO) {
        // Copies the parent and depend display ids from the owning DisplayRelation, so each entry
        // always mirrors its relation's ends instead of holding values of its own.
        final EntityDTO parentRelation = QueryUtils.getRecordById("DisplayRelation", entityDTO.getAsInteger("displaySettingsRelationId"));
        entityDTO.set("parentDisplaySettingsId", parentRelation.getAsInteger("parentDisplaySettingsId"));
        entityDTO.set("dependDisplaySettingsId", parentRelation.getAsInteger("dependDisplaySettingsId"));
    }

    /**
     * Создает основные поля фильтра
     *
     * @param display Display
     */
    public static void createDefaultSearchFields(final EntityDTO display) {
        // Only SCHEDULER displays get default fields: a start and an end datetime bound, labelled
        // "from" and "to". Other view types get nothing here.
        final ViewType vType = ViewType.fromString(display.getAsString("displayType"));
        if (vType == ViewType.SCHEDULER) {
            SearchFieldUtils.createSearchField(display.getKeyValue(), "startDateTime", "С", FieldFormat.DATETIME);
            SearchFieldUtils.createSearchField(display.getKeyValue(), "endDateTime", "По", FieldFormat.DATETIME);
        }
    }

    /**
     * Сохраняет системные настройки отображения.
     *
     * @param displayId            идентификатор DISPLAY
     * @param filterFieldMap       параметры дополнительного фильтра
     * @param baseFormDefinition   основная форма
     * @param searchFormDefinition форма поиска
     * @throws JsonProcessingException
     */
    public static void saveDisplaySystemSettings(
            final Integer displayId,
            final Map<String, Object> filterFieldMap,
            final String baseFormDefinition,
            final String searchFormDefinition,
            final List<String> groupByFields,
            List<String> orderByFields,
            final String pinnedColumnDefinition
    )
            throws JsonProcessingException {

        // The Display is loaded by id; an empty result ends in IllegalArgumentException in the
        // else branch.
        final EntityDTO display = QueryUtils.getRecordById("Display", displayId);

        if (!isEmpty(display)) {
            // Rights come from the entity access of the display's entity type and are checked
            // before any field is changed.
            final EntityAccess ea = CacheManager.getInstance().getEntityAccess(display.getEntityTypeId());
            if (!ea.canUpdate(display)) {
                throw new AccessException("У вас нет прав на обновление системных настроек отображения.");
            }

            // The filter is always overwritten: an empty map, or a builder result of null, clears
            // any earlier addlFilterQuery.
            String addlFilterQuery = null;
            if (!isEmpty(filterFieldMap)) {
                final EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(display.getAsInteger("entityTypeId"));
                // The map is turned into a QueryFilter against the entity's description, and its
                // JSON form is what gets stored.
                final QueryFilter fq = JsonFilterBuilder.getFilter(eDescription, filterFieldMap);
                if (fq != null) {
                    addlFilterQuery = fq.toJson();
                }
            }
            display.set("addlFilterQuery", addlFilterQuery);

            // Order-by and group-by lists are written only together with a base form definition;
            // if the base form is null, the lists passed in are ignored and the stored ones stay.
            if (baseFormDefinition != null) {
                display.set("baseFormDefinitionTmp", baseFormDefinition);
                display.set("orderByFields", orderByFields);
                display.set("groupByFields", groupByFields);
            }
            // A null search form leaves the stored search form unchanged; the same holds for the
            // pinned columns below.
            if (searchFormDefinition != null) {
                display.set("searchFormDefinitionTmp", searchFormDefinition);
            }
            if (nonNull(pinnedColumnDefinition)) {
                display.set("pinned_column_definition", pinnedColumnDefinition);
            }
            // A single update writes every change; a success message is then added to the context
            // for the user.
            display.doUpdate();

            ContextUtils.addMessage("Системные настройки отображения " + displayId + " сохранены.");
        } else {
            throw new IllegalArgumentException("Настройки отображения с ID=" + displayId + " не найдены");
        }
    }

    /**
     * Получить имя поля,которое можно использовать как подзаголовок. Приоритет: displayname, {таблица}name, shortname, name, title
     *
     * @param entityDescription описание сущности
     * @return имя поля для подзаголовка
     */
    public static String getSubtitleField(EntityDescription entityDescription) {
        // Candidate names are checked in this priority order, each converted to system case before
        // comparison with the physical field names.
        List<String> subtitleFieldNames = asList(DISPLAY_NAME, entityDescription.getTableName() + "name", SHORT_NAME, "name", "title");
        List<String> fieldNames = entityDescription.getPhysicalFieldNames();
        for (String subtitleFieldName : subtitleFieldNames) {
            if (fieldNames.contains(toSystemCase(subtitleFieldName))) {
                return toSystemCase(subtitleFieldName);
            }
        }
        // Если ничего не нашли, то ищем все, что содержит name
        for (String fieldName : fieldNames) {
            if (fieldName.contains(toSystemCase("name"))) {
                return toSystemCase(fieldName);
            }
        }
        return null;
    }

    /**
     * Локализует displays.baseformdefinition в зависимости от ViewType и локализации.
     * Локализация выполняется, только если она включена в SystemProperties.
     *
     * @param localization            локализация {label}.
     * @param displayShortName        шорт нейм дисплэя.
     * @param viewType                тип отображения.
     * @param baseFormDefinitionTmp   настройки интерфейса.
     * @return displays.baseformdefinition.
     */
    public static String localizedBaseFormDefinition(final String localization,
                                                     final String displayShortName,
                                                     final ViewType viewType,
                                                     final String baseFormDefinitionTmp) {
        // The definition comes back unchanged when any input is null or localization is switched
        // off, so callers can pass the result straight through.
        if (localization == null || viewType == null || baseFormDefinitionTmp == null || !SystemProperties.getInstance().getIsLocalizationOn()) {
            return baseFormDefinitionTmp;
        }
        final LocalizationService localizationService = LocalizationService.getInstance();

        // For DETAILS, each section name is localized with the current name as the fallback value,
        // then each widget label that is not empty.
        if (viewType == ViewType.DETAILS) {
            final DetailsForm detailsForm = new DetailsForm(baseFormDefinitionTmp);
            detailsForm.getSections().forEach(formSection -> {
                formSection.setName(localizationService.getLocalizedDisplaySectionLabel(localization,
                        displayShortName,
                        formSection.getName(),
                        formSection.getName()));
                formSection.getWidgets().forEach(formWidget -> {
                    if (!isEmpty(formWidget.getLabel())) {
                        formWidget.setLabel(localizationService.getLocalizedDisplayWidgetLabel(localization,
                                displayShortName,
                                formWidget.getName(),
                                formWidget.getLabel()));
                    }
                });
            });
            return detailsForm.toJson();
        } else if (isListType(viewType)) {
            // For list types, each column's "label" property is replaced in place in the column
            // map, keyed by field name; empty labels are skipped.
            final ListForm listForm = new ListForm(baseFormDefinitionTmp);
            listForm.getColumns().forEach((fieldName, properties) -> {
                final String label = CastUtils.getStringValue(properties.get("label"));
                if (!isEmpty(label)) {
                    properties.put("label", localizationService.getLocalizedDisplayWidgetLabel(localization, displayShortName, fieldName, label));
                }
            });
            return listForm.toJson();
        }

        // View types that are neither DETAILS nor list-like are returned as they came in.
        return baseFormDefinitionTmp;
    }

    /**
     * Удалить поле из системных настроек отображения.
     *
     * @param display Display
     * @param fieldName имя поля для удаления
     */
    public static void removeFieldFromDisplaySettings(final EntityDTO display, final String fieldName) {
        // удаление из группировки
        final List<String> groupByFields = display.getStringArray("groupByFields");
        // Group-by entries hold bare field names, so an exact case-insensitive match is enough.
        // Order-by entries may carry a direction, which is why the word regex is used below.
        final List<String> groupByFieldsFiltered = groupByFields.stream()
                .filter((field) -> !fieldName.equalsIgnoreCase(field)).collect(Collectors.toList());

        // удаление из сортировки
        final List<String> orderByFields = display.getStringArray("orderByFields");
        // Drops every ordering entry in which the field name appears as a whole word,
        // case-insensitive, so "name desc" and "NAME" both match but "shortname" does not, because
        // \b anchors both ends. The name is inserted into the regex unquoted, so metacharacters
        // in fieldName change what matches.
        final List<String> orderByFieldsFiltered = orderByFields.stream()
                .filter((field) -> !compile(String.format(REGEX_FIELD_ONE_WORD_IGNORE_CASE, fieldName)).matcher(field).find()).collect(Collectors.toList());

        // The record is updated only if either list got shorter; when one did, both lists are
        // written, the other unchanged.
        if (size(groupByFieldsFiltered) != size(groupByFields) || size(orderByFieldsFiltered) != size(orderByFields)) {
            display.set("groupByFields", groupByFieldsFiltered);
            display.set("orderByFields", orderByFieldsFiltered);
            display.doUpdate();
        }

        // Удаление поля из аггрегации
        // TODO выяснить: это разные ознчения двух множеств?
        List<EntityDTO> fieldAggregationList = QueryUtils.select().from("DisplayListAggregation")
                .where("isActive=1 and displaySettingsId=:_display_id and fieldName=:_f_name")
                .bind("_display_id", display.getId())
                .bind("_f_name", fieldName).getRecordList();
        // Matching aggregations are deactivated, not deleted; only active rows of this display and
        // field were selected.
        fieldAggregationList.forEach((entityDTO) -> {
            entityDTO.set(IS_ACTIVE, false);
            entityDTO.doUpdate();
        });

        // Удаление поля из пользовательских настроек отображения.
        List<EntityDTO> displayUserSettingsList = QueryUtils.select().from("DisplayUserSettings")
                .where("displayId=:_d_id").bind("_d_id", display.getId()).getRecordList();
        // Each user setting is handled on its own, and failures are logged inside, so one bad
        // record does not stop the rest.
        displayUserSettingsList.forEach((userSettings) -> {
            removeFieldFromDisplayUserSettings(userSettings, fieldName);
        });

    }

    /**
     * Удалить поле из пользовательских настроек отображения.
     *
     * @param userSettings DisplayUserSettings
     * @param fieldName имя поля для удаления
     */
    public static void removeFieldFromDisplayUserSettings(final EntityDTO userSettings, final String fieldName) {
        try {
            String groupByField = userSettings.getAsString("groupByField");
            // User group-by is a ";"-separated string: "code;NAME" with field "name" becomes
            // "code". A null value becomes "".
            String groupByFieldFiltered = nonNull(groupByField) ? Arrays.stream(groupByField.split(";"))
                    .filter((field) -> !fieldName.equalsIgnoreCase(field)).collect(Collectors.joining(";")) : "";

            String orderByField = userSettings.getAsString("orderByField");
            // Same word regex as for system order-by: "name desc;code" with field "name" becomes
            // "code".
            String orderByFieldFiltered = nonNull(orderByField) ? Arrays.stream(orderByField.split(";"))
                    .filter((field) -> !compile(String.format(REGEX_FIELD_ONE_WORD_IGNORE_CASE, fieldName)).matcher(field).find()).collect(Collectors.joining(";")) : "";

            // Comparison ignores case, and a null original never triggers an update by itself;
            // when the other field changed, a null field is written as "".
            if (nonNull(groupByField) && !groupByFieldFiltered.equalsIgnoreCase(groupByField) ||
                    (nonNull(orderByField) && !orderByFieldFiltered.equalsIgnoreCase(orderByField))) {
                userSettings.set("groupByField", groupByFieldFiltered);
                userSettings.set("orderByField", orderByFieldFiltered);
                userSettings.doUpdate();
            }
        } catch (Exception e) {
            // Any failure while filtering or updating is only logged with the record id and cause,
            // so removing a field never fails because of user settings.
            log.warn(format("Failed update displayUserSettings with id=%s: %s", userSettings.getId(), getCauseMessage(e)));
        }
    }

    /**
     * Удалить поле из системных настроек отображения.
     *
     * @param entityTypeId ИД сущности
     * @param fieldName имя поля для удаления
     */
    public static void removeFieldFromDisplaySettingsByEntityTypeId(final Integer entityTypeId, final String fieldName) {
        // Every Display of the entity type is selected, with no active filter, and each one is
        // cleaned in turn.
        List<EntityDTO> displayList = QueryUtils.select().from("Display").where("entityTypeId=:_e_id")
                .bind("_e_id", entityTypeId).getRecordList();
        displayList.forEach((display) -> {
            removeFieldFromDisplaySettings(display, fieldName);
        });
    }

    /**
     * Настройка дисплея по умолчанию.
     *
     * @param entityRecord настройка дисплея.
     * @return true/false.
     */
    public static boolean isDefaultViewType(EntityDTO entityRecord) {
        // Only Display records are accepted; any other table raises a localized validation error
        // carrying that table name.
        if (!entityRecord.getTableName().equalsIgnoreCase("Display")) {
            throw new LocalizedValidationException("DisplayUtils.isDefaultViewTypeValidationMessage", entityRecord.getTableName());
        }
        // True only when the record's usageType parses to DEFAULT.
        return ViewUsageType.fromString(entityRecord.getAsString("usageType")).equals(ViewUsageType.DEFAULT);
    }
}

package ru.ip.server.presentation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedObject;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Static helpers that turn search field maps and filter queries into typed values and resolved
 * query strings. They also compute search field default values.
 */
public class DisplayDescriptionHelper {

    private static final Log log = Log.getLogger(DisplayDescriptionHelper.class.getName());

    private DisplayDescriptionHelper() {
    }

    /**
     * Конвертнуть id статуса и шага, если это строка
     *
     * @param queryFields
     */
    public static void normalizeWorkflowSearchFields(Map<String, Object> queryFields) {
        // Null or empty input is left as it is. The method changes the map in place, so there is
        // nothing to return.
        if (MapUtils.isEmpty(queryFields)) {
            return;
        }
        Object workflowIdValue = queryFields.get(FieldNameConstants.WORKFLOW_ID);
        Integer workflowId = null;
        if (workflowIdValue != null) {
            // A non-numeric value is treated as a workflow name and looked up in the cache. A name
            // the cache does not know fails on the getWorkflowId call.
            if (!CastUtils.isNumberContent(workflowIdValue)) {
                workflowId = CacheManager.getInstance().getWorkflow(workflowIdValue.toString()).getWorkflowId();
            } else {
                workflowId = CastUtils.getIntegerValue(workflowIdValue);
            }
            queryFields.put(FieldNameConstants.WORKFLOW_ID, workflowId);
        }

        // The step id resolves against the workflow id from the step above. That is why the
        // workflow field has to be normalized first.
        Integer workflowStepId;
        Object workflowStepIdValue = queryFields.get(FieldNameConstants.WORKFLOW_STEP_ID);
        if (workflowStepIdValue != null) {
            // A step given by name can only be resolved when a workflow id is present. Otherwise
            // the value goes through integer conversion as it stands.
            if (workflowId != null && !CastUtils.isNumberContent(workflowStepIdValue)) {
                Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
                workflowStepId = workflow.getStep(workflowStepIdValue.toString()).getStepId();
            } else {
                workflowStepId = CastUtils.getIntegerValue(workflowStepIdValue);
            }
            queryFields.put(FieldNameConstants.WORKFLOW_STEP_ID, workflowStepId);
        }
    }


    /**
     * Конвертнуть id статуса и шага, если это строка
     *
     * @param typedSearchFields
     */
    public static void normalizeWorkflowTypedSearchFields(Map<String, TypedObject> typedSearchFields) {
        if (MapUtils.isEmpty(typedSearchFields)) {
            return;
        }
        // The cast assumes the workflow entries in this map are TypedValue instances. Any other
        // TypedObject kind throws ClassCastException here.
        TypedValue workflowIdTypedValue = (TypedValue) typedSearchFields.get(FieldNameConstants.WORKFLOW_ID);
        Integer workflowId = null;
        if (workflowIdTypedValue != null && workflowIdTypedValue.getValue() != null) {
            if (!CastUtils.isNumberContent(workflowIdTypedValue.getValue())) {
                workflowId = CacheManager.getInstance().getWorkflow(workflowIdTypedValue.getValue().toString()).getWorkflowId();
            } else {
                workflowId = CastUtils.getIntegerValue(workflowIdTypedValue.getValue());
            }
            // The entry is replaced with an INTEGER-typed value, so later consumers see a numeric
            // id whether the caller sent a name or a number.
            typedSearchFields.put(FieldNameConstants.WORKFLOW_ID, new
                    TypedValue(SystemDataType.INTEGER, workflowId));
        }

        Integer workflowStepId;
        TypedValue workflowStepIdTypedValue = (TypedValue) typedSearchFields.get(FieldNameConstants.WORKFLOW_STEP_ID);
        if (workflowStepIdTypedValue != null && workflowStepIdTypedValue.getValue() != null) {
            // Same rule as the untyped variant: a step name resolves only inside a known workflow.
            if (workflowId != null && !CastUtils.isNumberContent(workflowStepIdTypedValue.getValue())) {
                Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
                workflowStepId = workflow.getStep(workflowStepIdTypedValue.getValue().toString()).getStepId();
            } else {
                workflowStepId = CastUtils.getIntegerValue(workflowStepIdTypedValue.getValue());
            }
            typedSearchFields.put(FieldNameConstants.WORKFLOW_STEP_ID, new
                    TypedValue(SystemDataType.INTEGER, workflowStepId));
        }
    }

    /**
     * Сконвертить значение полей к правильному типу
     *
     * @param displayDescription        дескриптор
     * @param queryFieldValueMap поля и их значения
     * @return поля и их значения, переконвертированные в правильные типы
     */
    public static Map<String, Object> normalizeQueryFieldValueTypes(DisplayDescription displayDescription, final Map<String, Object> queryFieldValueMap) {
        // This returns a new map and never touches the input. Empty or null input gives an empty
        // mutable map.
        Map<String, Object> resultMap = new HashMap<>();
        if (CommonUtils.isEmpty(queryFieldValueMap)) {
            return resultMap;
        }
        queryFieldValueMap.forEach((k, v) -> {
            SearchField searchField = displayDescription.getSearchField(k);
            // Fields the descriptor does not know, and scalar fields, pass through unchanged. Only
            // array search fields are turned into collections.
            if (searchField != null && searchField.isArray()) {
                resultMap.put(k, CastUtils.getObjectCollection(v));
            } else {
                resultMap.put(k, v);
            }
        });

        return resultMap;
    }

    /**
     * заполнить отсутствующие поля значениями по-умолчанию, перепривести поля к правильным типам
     *
     * @param displayDescription дескриптор
     * @param paramMap  поля и их значения
     * @return поля и их значения, дополненные и приведенные к правильным типам
     */
    @Deprecated
    public static Map<String, Object> enrichQueryFieldMap(DisplayDescription displayDescription, Map<String, Object> paramMap) {
        // This normalizes the caller's map in place before copying it, so workflow names become
        // ids in paramMap as well.
        normalizeWorkflowSearchFields(paramMap);

        Map<String, Object> resultMap = new HashMap<>();
        if (paramMap != null) {
            paramMap.forEach((k, v) -> {
                // Field names match without regard to case. The result is stored under the
                // descriptor's own field name, so keys come out in canonical case.
                if (displayDescription.getSearchFieldMap().keySet().stream().anyMatch(f -> f.equalsIgnoreCase(k))) {
                    SearchField searchField = displayDescription.getSearchField(k);
                    if (searchField.isArray()) {
                        List<?> values = CastUtils.toTypedArray(CastUtils.getObjectCollection(v), searchField.getFieldType());
                        resultMap.put(searchField.getFieldName(), values);
                    } else {
                        Object value = CastUtils.toType(v, searchField.getFieldType());
                        resultMap.put(searchField.getFieldName(), value);
                    }
                } else {
                    // Keys the descriptor does not know are still kept, converted to system case.
                    resultMap.put(CommonUtils.toSystemCase(k), v);
                }
            });
        }

        //добавляем поля состояния фильтров
        EnrichmentUtils.enrichFilterMapWithSystemParameters(resultMap);
        // The partial map is published before defaults are computed. The default value scripts in
        // getSearchFieldDefaultValue read it as "searchFields" and can see the values already
        // filled in.
        ContextUtils.addEnvironmentVar("searchFields", resultMap);
        displayDescription.getSearchFieldMap()
                .values()
                .stream()
                .sorted(Comparator.comparingInt(SearchField::getSortOrder))
                .forEach(searchField -> {
                    // An explicit value, even a null one, is never overwritten by a default.
                    if (!resultMap.containsKey(searchField.getFieldName())) {
                        resultMap.put(searchField.getFieldName(), getSearchFieldDefaultValue(searchField));
                    }
                });

        return resultMap;
    }

    /**
     * заменить в запросе плейсхолдеры на значения из карты полей и их значений
     *
     * @param displayDescription        дескриптор
     * @param externalQuery      строка запроса
     * @param queryFieldValueMap поля и их значения
     * @return строка запроса
     */
    @Deprecated
    public static String resolveExternalQuery(DisplayDescription displayDescription, final String externalQuery, final Map<String, Object> queryFieldValueMap) {
        Map<String, Object> fullFieldMap = enrichQueryFieldMap(displayDescription, queryFieldValueMap);
        // The map is normalized again after enrichment so that array fields become collections
        // before the placeholders are substituted.
        return SQLUtils.resolveQueryParameters(externalQuery, normalizeQueryFieldValueTypes(displayDescription, fullFieldMap));
    }

    /**
     * взять запрос фильтров и заменить в ней плейсхолдеры на значения из карты полей и их значений
     *
     * @param displayDescription        дескриптор
     * @param queryFieldValueMap поля и их значения
     * @return запрос получения данных фильтров
     */
    @Deprecated
    public static String getFilterQuery(DisplayDescription displayDescription, final Map<String, Object> queryFieldValueMap) {
        // The input is normalized here, and resolveExternalQuery enriches it and normalizes it a
        // second time.
        return resolveExternalQuery(displayDescription
                , displayDescription.getFilterQuery()
                , normalizeQueryFieldValueTypes(displayDescription, queryFieldValueMap));
    }

    /**
     * заменить в запросе плейсхолдеры на значения из карты полей и их значений
     *
     * @param externalQuery        строка запроса
     * @param displaySearchFields набор полей со значениями
     * @return строка запроса
     */
    public static String resolveExternalQuery(String externalQuery, DisplaySearchFields displaySearchFields) {
        return SQLUtils.resolveQueryParameters(externalQuery,
                displaySearchFields.getSearchFieldValues());
    }

    /**
     * взять запрос фильтров и заменить в ней плейсхолдеры на значения из карты полей и их значений
     *
     * @param displayDescription        дескриптор
     * @param displaySearchFields набор полей со значениями
     * @return запрос получения данных фильтров
     */
    public static String getFilterQuery(DisplayDescription displayDescription, DisplaySearchFields displaySearchFields) {
        return resolveExternalQuery(displayDescription.getFilterQuery(),
                displaySearchFields);
    }

    /**
     * Получить дефолтное значение фильтра с учетом повышения приоритета соответствующей настройки пользователя
     *
     * @param searchField фильтруемое поле
     * @return дефолтное значение
     */
    public static Object getSearchFieldDefaultValue(SearchField searchField) {
        // The unchecked cast assumes that the "searchFields" variable holds a Map<String, Object>
        // set by enrichQueryFieldMap.
        Object contextSearchFields = ContextUtils.getEnvironmentVar("searchFields");
        if(contextSearchFields != null) {
            return getSearchFieldDefaultValue(searchField, (Map<String, Object>) contextSearchFields);
        }
        return getSearchFieldDefaultValue(searchField, new HashMap<>());
    }

    /**
     * Получить дефолтное значение фильтра с учетом повышения приоритета соответствующей настройки пользователя
     *
     * @param searchField         фильтруемое поле
     * @param currentSearchFields значения остальных фильтруемых полей
     * @return дефолтное значение
     */
    public static Object getSearchFieldDefaultValue(SearchField searchField, Map<String, Object> currentSearchFields) {
        try {
            // A saved user setting takes priority only for fields that are not recalculatable.
            // Recalculatable fields always come from the calculation or the plain default.
            if (!searchField.isRecalculatable()) {
                Optional<DisplayUserSettings> dus = DisplayUserSettings.getDisplayUserSettings(searchField.getDisplayId(), ContextUtils.getDisplayUserSettingsFavoritesId());
                if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
                    Map<String, Object> sfMap = dus.get().getSearchFieldValues();

                    // The check uses containsKey, so a null the user saved is still returned as
                    // the default.
                    if (!CommonUtils.isEmpty(sfMap) && sfMap.containsKey(searchField.getFieldName())) {
                        return sfMap.get(searchField.getFieldName());
                    }
                }
            }

            if (!CommonUtils.isEmpty(searchField.getDefaultValueCalculation())) {
                ServerDTO serverDTO = new ServerDTO();
                // The calculation script sees the other field values as "searchFields", and it
                // gets an empty map rather than null.
                serverDTO.set("searchFields", CommonUtils.nullSub(currentSearchFields, new HashMap<>()));
                return JavaInterpreter.evalBase(searchField.getDefaultValueCalculation(), serverDTO, "defaultValue");
            } else {
                return searchField.getPlainDefaultValue();
            }
        } catch (Exception e) {
            log.error("Failed calculate defaultValue for searchFieldId=" + searchField.getSearchFieldId()
                    + " (name=" + searchField.getFieldName() + "): "
                    + ExceptionUtils.getCauseMessage(e), e);
            return null;
        }
    }

    /**
     * генерирует отображаемое название фильтра
     *
     * @param displayId id дескриптора
     * @param fieldName имя поля
     * @return отображаемое название
     */
    public static String getSearchFieldDisplayName(Integer displayId, String fieldName) {
        //базовый вариант
        if (displayId == null) {
            // With no descriptor id there is nothing to look up, so the raw field name serves as
            // the label.
            return fieldName;
        }
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayId);

        // When the field is unknown, or its display name is null, the label falls back to the
        // field name.
        return Optional.ofNullable(displayDescription.getSearchField(fieldName))
                .map(SearchField::getDisplayName)
                .orElse(fieldName);
    }

    /**
     * This accepts either a display id or a name. It returns null for null input, for a descriptor
     * with no title field, and for any lookup failure.
     */
    public static String getTitleFieldName(Object displayIdOrName) {
        try {
            return Optional.ofNullable(displayIdOrName)
                    .map(name -> CacheManager.getInstance().getDisplayDescriptionByIdOrName(name))
                    .map(DisplayDescription::getTitleField)
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }
}

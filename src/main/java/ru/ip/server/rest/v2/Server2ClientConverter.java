/*
 * Converts server entity records into plain maps for the client and replaces raw field values with
 * the display forms their field formats call for. The main conversion keeps read-only records as
 * they are when no display values are needed. Otherwise it walks the fields of the entity
 * description. Array, attachment-list, comment-list and simple lookup fields are converted on the
 * spot. Lookup-entity, attachment and mask fields each add one SQL subquery to a batch. The batch
 * is joined with UNION ALL and run once after the loop, and its fieldname/fieldvalue rows
 * overwrite those fields' entries. A few public helpers build the array lookup query and small
 * key/value shapes used elsewhere.
 */
package ru.ip.server.rest.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilder;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.AttachmentDTO;
import ru.ip.server.entity.CommentDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.fieldformat.FFPatternType;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DebugUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * All members are static and the constructor is private, so the class is used only through its
 * static methods.
 */
public class Server2ClientConverter {

    private Server2ClientConverter() {}

    public static Map<String, Object> toClientDTO(EntityDTO entityDTO, EntityDescription entityDescription)
    {
        // The single-record form always asks for display values, so a read-only record is still
        // converted when a description is given.
        return toClientDTO(entityDTO, entityDescription, true);
    }

    public static List<Map<String, Object>> toClientDTO(List<EntityDTO> recordList, EntityDescription entityDescription)
    {
        // The list form passes false, so read-only records in the list come back as their raw
        // field map.
        return recordList.stream()
                .map(record -> toClientDTO(record, entityDescription, false))
                .collect(Collectors.toList());
    }

    /**
     * Построение данных для графика наклона
     */
    public static Map<String, Object> toSlantingGraphClientDTO(EntityDTO entityDTO,
                                                               EntityDescription entityDescription,
                                                               Boolean appendDisplayValues)
    {
        //1. Преобразуем данные в dto
        Map<String, Object> data = toClientDTO(entityDTO, entityDescription, appendDisplayValues);

        //2. Проставляем немного технических полей.
        // Помимо id, нужно пробросить значение isReadOnly
        data.put("_$_isReadOnly", entityDescription.isReadOnly());
        // This copies the already converted value of the key field, so it is the display form if
        // the key field has one.
        data.put("_$_pkFieldValue", data.get(entityDescription.getKeyFieldName()));

        return data;
    }

    public static Map<String, Object> toClientDTO(EntityDTO entityDTO, EntityDescription entityDescription,
                                                          Boolean appendDisplayValues)
    {
        // The raw field map is returned only for a read-only record when display values are not
        // wanted or there is no description; a read-only record with true and a description goes
        // through full conversion.
        if (entityDTO.isReadOnly() && (!appendDisplayValues || entityDescription == null)) {
            return entityDTO.getFieldList();
        }

        else {
            // fieldValueList is the result; lookupEntitySelectList collects one SQL subquery per
            // field that needs a database lookup, all run together after the loop.
            Map<String, Object> fieldValueList = new HashMap<>();
            List<String> lookupEntitySelectList = new ArrayList<>();

            // The loop runs over the description's fields, not the record's, so record fields
            // missing from the description do not appear in the result.
            entityDescription.getFieldList().forEach((fieldName, eField) -> {

                Object fieldValue = entityDTO.get(fieldName);

                // By default the raw value is passed through unchanged.
                Object fieldValueNrm = fieldValue;

                FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());
                // Arrays are tested first, so an array field never reaches the attachment, comment
                // or lookup branches.
                if (eField.isArray()) {
                    fieldValueNrm = getArrayFieldDefaultDisplayValue(eField, CastUtils.getStringArray(fieldValue), fFormat);
                }
                // Вложения
                else if (fFormat.getPatternType() == FFPatternType.ATTACHMENT_LIST
                        || WidgetType.ATTACHMENT_LIST.equals(fFormat.getWidgetType())) {
                    // The attachment and comment branches come before the null check, so they
                    // build their lists even when the field value is null.
                    fieldValueNrm = AttachmentDTO.getAttachDTOList(entityDTO, fFormat, eField.getEntityFieldId());
                }
                // Обсуждения
                else if (fFormat.getPatternType() == FFPatternType.COMMENT_LIST
                        || WidgetType.COMMENT_LIST.equals(fFormat.getWidgetType())) {
                    fieldValueNrm = CommentDTO.getCommentDTOList(entityDTO, fFormat);
                }

                else if (fieldValue == null) {
                    // null-значение передаётся без преобразования
                }
                // Лукап сущность или вложение
                else if (fFormat.isLookupEntity() || fFormat.isAttachment()) {

                    // Queued fields keep their raw value in the map until the batched query
                    // overwrites it; when id and display come from the same field, the value is
                    // simply paired with itself.
                    if (fFormat.isLookupEntityWithDifferentFields() || fFormat.isAttachment()) {
                        lookupEntitySelectList.add(getSimpleDefaultDisplayMapQuery(fieldName, fieldValue, fFormat));
                    }

                    else {
                        fieldValueNrm = PresentationUtils.appendDisplayValue(fieldValue, fieldValue);
                    }
                }

                else if (fFormat.hasDisplayValue()) {
                    // A known display map is used when present; otherwise the value doubles as its
                    // own display text.
                    Map<String, String> displayMap = fFormat.getLookupValuesDisplay(fieldValue);
                    if (displayMap != null) {
                        fieldValueNrm = PresentationUtils.appendDisplayValue(displayMap);
                    } else {
                        fieldValueNrm = PresentationUtils.appendDisplayValue(fieldValue, fieldValue);
                    }
                }
                else if (fFormat.getWidgetType().equals(WidgetType.MASK)) {
                    // Mask fields are looked up against this record's own entity, not a lookup
                    // entity.
                    lookupEntitySelectList.add(getSimpleDefaultDisplayMapMaskQuery(fieldName, fieldValue, fFormat, entityDescription));
                }

                // Every field is stored here, including queued ones that the batch results replace
                // later.
                fieldValueList.put(fieldName, fieldValueNrm);
            });

            // Выполняем запросы и вливаем все в наш fieldValueList
            if (!lookupEntitySelectList.isEmpty()) {
                // Each subquery starts from a one-row derived table and left-joins the lookup, so
                // every queued field yields a row even when the lookup finds nothing.
                String sqlSelect = StringUtils.join(lookupEntitySelectList, "\n UNION ALL \n");

                // Text containing @ is resolved against system parameters and then the record's
                // fields, which are added last and so win on equal names.
                if (sqlSelect.contains("@")) {
                    HashMap<String, Object> params = new HashMap<>();
                    EnrichmentUtils.enrichFilterMapWithSystemParameters(params);
                    params.putAll(entityDTO.getFieldList());
                    sqlSelect = SQLUtils.resolveQueryParameters(sqlSelect, params);
                }

                // The rows come back as a map from field name to display value.
                Map<String, String> lookupMap = QueryUtils.selectSql(sqlSelect)
                        .getMapStrStr("fieldname", "fieldvalue");

                for (Map.Entry<String, String> lookupEntry : lookupMap.entrySet()) {
                    // An empty field name means a subquery produced an unusable row; the SQL is
                    // logged and included in the exception.
                    if (CommonUtils.isEmpty(lookupEntry.getKey())) {
                        DebugUtils.log("lookupEntry", lookupEntry);
                        throw new ServerException("NULL key is not allowed! Check select results, sql: \n" + sqlSelect);
                    }
                    // This overwrites the raw value stored for that field during the loop.
                    fieldValueList.put(lookupEntry.getKey(), lookupEntry.getValue());
                }
            }

            return  fieldValueList;
        }
    }

    // Запрос отображаемого значения поля по паттерну маски
    private static String getSimpleDefaultDisplayMapMaskQuery(String fieldName, Object fieldValue, FieldFormat fFormat,
                                                              EntityDescription entityDescription) {
        // The mask pattern is normalized into a SQL expression over the current entity, and any
        // joins it needs are taken from the same builder.
        String displayPattern = fFormat.getPattern();

        QueryBuilder queryBuilder = new QueryBuilder(entityDescription);
        String dveSqlFieldName = queryBuilder.normalizeQueryFieldNames(displayPattern, true);

        // The key field is this field of the current entity, so the subquery filters the entity's
        // own table by the record's value, with no icon column.
        EntityField iveField = entityDescription.getEntityField(fieldName);

        String arrowJoin = queryBuilder.getJoinPart();

        return getSimpleDefaultDisplayMapQuery(fieldName, fieldValue, iveField, entityDescription, dveSqlFieldName, arrowJoin, "");
    }

    private static String getSimpleDefaultDisplayMapQuery(String fieldName, Object fieldValue, FieldFormat fFormat) {
        // The key and display fields are taken from the lookup entity description held in the
        // cache.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
        EntityField iveField = eDescription.getEntityField(fFormat.getLookupField());
        EntityField dveField = eDescription.getEntityField(fFormat.getLookupFieldDisplay());

        String dveSqlFieldName;
        String arrowJoin = "";

        // The format's own lookup entity description supplies the definition used when the display
        // field is calculated or linked.
        EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();
        EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());

        // Calculated or linked display fields need their definition turned into SQL, plus the join
        // part it requires; plain fields use their column with a field alias.
        if (dveField.isCalculatedField() || dveField.isLinkedField()) {
            String toNormalizeDefinition = dveField.isCalculatedField()
                    ? lookupEFieldDisplay.getCalculationDefinition()
                    : lookupEFieldDisplay.getLinkDefinition();

            QueryBuilder queryBuilder = new QueryBuilder(lookupEntityDescription);
            dveSqlFieldName = queryBuilder.normalizeQueryFieldNames(toNormalizeDefinition, true);
            arrowJoin = queryBuilder.getJoinPart();
        }

        else
        {
            dveSqlFieldName = QueryBuilderHelper.getSqlFieldNameWithFieldAlias(dveField, 0, null);
        }
        // The icon column is optional and becomes an empty string when the format has none.
        String icoField = fFormat.getLookupFieldIcon().map(lookupEntityDescription::getEntityField)
                    .map(field -> QueryBuilderHelper.getSqlFieldNameWithTableAlias(field, 0)).orElse("");

        return getSimpleDefaultDisplayMapQuery(fieldName, fieldValue, iveField, eDescription, dveSqlFieldName, arrowJoin, icoField);
    }

    private static String getSimpleDefaultDisplayMapQuery(String fieldName, Object fieldValue, EntityField iveField, EntityDescription entityDescription, String dveSqlFieldName, String arrowJoin, String icoField)
    {
        // The key column is what the WHERE clause compares with the record's value.
        String iveSqlFieldName = QueryBuilderHelper.getSqlFieldNameWithFieldAlias(iveField, 0, null);

        // Значение по умолчанию подставляется как SQL-литерал, кавычки экранируются
        String defaultDisplayValue = String.valueOf(PresentationUtils.appendDisplayValue(fieldValue, "")).replace("'", "''");

        // For example, a field "owner" with value 5 gives one row: FIELDNAME='owner' and
        // FIELDVALUE set to the display expression of the lookup row whose key matches 5, or the
        // default literal if no row matches.
        return "select fname.FIELDNAME, COALESCE(fvalue.FIELDVALUE, '" + defaultDisplayValue + "') FIELDVALUE from " +
                "    (select concat('" + fieldName + "') as FIELDNAME) fname\n left join \n" +
                "( SELECT CONCAT('" + fieldName + "')" + QueryBuilderHelper.makeAlias("FIELDNAME") + ", "  +
                QueryBuilderHelper.appendDisplayValue(iveSqlFieldName, dveSqlFieldName, icoField, iveField.getSystemDataType(), null) + QueryBuilderHelper.makeAlias("FIELDVALUE") +
                " FROM " + QueryBuilderHelper.createLeftJoinQuery(entityDescription, Integer.valueOf(0)) + arrowJoin +
                " WHERE " + SQLUtils.sqlEqualsIgnoreCase(iveSqlFieldName, iveField.getSystemDataType(), fieldValue) + ") fvalue on fname.FIELDNAME = fvalue.FIELDNAME";
    }

    private static List<String> getArrayFieldDefaultDisplayValue(EntityField eField, List<String> valueList, FieldFormat fFormat) {
        // This repeats the caller's array check so the method can be used on its own.
        if (!eField.isArray()) {
            throw new IllegalArgumentException("prepareArrayField: EntityField " + eField.getFieldName() + " (" + eField.getEntityTypeId() + ") is not an Array Field.");
        }
        Map<String, String> displayValueMap = new HashMap<>();
        List<String> resultValue = new ArrayList<>();
        // A fixed lookup list uses its localized map; a lookup-entity pattern loads the map with
        // one IN query over all values.
        if (fFormat.isLookupList()) {
            displayValueMap = fFormat.getLocalizedLookupMap();
        } else if (fFormat.isLookupEntityPattern()) {
            displayValueMap = QueryUtils.selectSql(getArrayDefaultDisplayMapQuery(valueList, fFormat))
                    .getMapStrStr(fFormat.getLookupField(), fFormat.getLookupFieldDisplay());
        }
        // With no display map, the raw values are returned unchanged.
        if (displayValueMap == null || MapUtils.isEmpty(displayValueMap)){
            return valueList;
        }
        // Values without a display entry are dropped; for values ["1","2"] and map {"1":"One"},
        // only "1" paired with "One" is returned.
        for (String value : valueList) {
            if (!CommonUtils.isEmpty(displayValueMap.get(value))) {
                resultValue.add(PresentationUtils.appendDisplayValue(value, displayValueMap.get(value)));
            }
        }
        return resultValue;
    }

    public static String getArrayDefaultDisplayMapQuery(List<?> valueList, FieldFormat fFormat) {
        // Selects the lookup key and display columns for every key in the given values, using an
        // IN condition typed by the key field.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
        EntityField iveField = eDescription.getEntityField(fFormat.getLookupField());
        EntityField dveField = eDescription.getEntityField(fFormat.getLookupFieldDisplay());

        List<String> fieldNames = Arrays.asList(iveField.getFieldName(), dveField.getFieldName());
        return QueryUtils.select(fieldNames)
                .from(eDescription)
                .where(SQLUtils.in(iveField.getFieldName(), iveField.getSystemDataType(), valueList))
                .getQuery();
    }

    public static String getKeyValueString(Object key, Object value)
    {
        // For example, key 7 and value "Seven" give "7$>$>$Seven"; a null key gives null, and a
        // null value becomes the text "null".
        return key == null ? null : key + "$>$>$" + value;
    }

    public static Map<String, Object> getKeyValuePair(Object key, Object name)
    {
        // The key and name are stored under "id" and "name"; either may be null.
        Map<String, Object> keyValueMap = new HashMap<>();
        keyValueMap.put("id", key);
        keyValueMap.put("name", name);
        return keyValueMap;
    }
}

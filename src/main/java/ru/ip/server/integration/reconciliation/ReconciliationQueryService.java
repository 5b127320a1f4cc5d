/*
 * Builds match conditions that find records by an entity's reconciliation fields. The constructor
 * puts the field names into system case and builds a named-parameter template ahead of time.
 * getReconciliationQueryPart fills that template's bindings from a field map or a positional value
 * list, normalizing each value and casting it to the field type. getReconciliationQueryQuery puts
 * the values into the condition text through SQLUtils.equal instead. Both give null as soon as any
 * reconciliation field has no value.
 */
package ru.ip.server.integration.reconciliation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DataUtils;
import ru.ip.server.utils.EntityConstraintUtils;

public class ReconciliationQueryService {

    private final EntityDescription entityDescription;
    private final List<String> reconciliationFields;
    private final String bindingQueryTemplate;

    public ReconciliationQueryService(EntityDescription entityDescription) {
        // The default field list comes from EntityConstraintUtils for the description's entity
        // type.
        this(entityDescription, EntityConstraintUtils.getReconciliationFields(entityDescription.getEntityTypeId()));
    }

    public ReconciliationQueryService(EntityDescription entityDescription, List<String> reconciliationFields) {
        this.entityDescription = entityDescription;
        this.reconciliationFields = reconciliationFields.stream()
                .map(CommonUtils::toSystemCase)
                .collect(Collectors.toList());
        // For system-cased fields A and B the template is "A = :_A and B = :_B"; an empty field
        // list gives an empty template.
        this.bindingQueryTemplate = this.reconciliationFields
                .stream()
                .map(fieldName -> fieldName + " = :" + getBindingName(fieldName))
                .collect(Collectors.joining(" and "));
    }

    public List<String> getReconciliationFields() {
        return reconciliationFields;
    }

    public String getBindingQueryTemplate() {
        return bindingQueryTemplate;
    }

    /**
     * Формирование условия в виде {@link QueryWherePart} по полям для реконсилиации
     *
     * @param fields Поля, на основе которых нужно сформировать условие
     * @return Условие в виде {@link QueryWherePart} или {@code null}, если для какого-либо поля для реконсилиации
     * значение не задано
     */
    public QueryWherePart getReconciliationQueryPart(Map<String, Object> fields) {
        Map<String, Object> bindings = new HashMap<>();

        for (String fieldName : reconciliationFields) {
            // Values are looked up by the system-cased name, so the map keys must use that case.
            Object fieldValue = fields.get(fieldName);
            // Сопоставление по пустым значениям невозможно, поэтому условие не формируется
            if (fieldValue == null) {
                // One missing value drops the whole condition rather than matching on fewer
                // fields.
                return null;
            }
            // A reconciliation field that is unknown to the description throws here.
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
            // The value is turned into a string, normalized for the field, then cast to the
            // field's system data type and bound under its underscore-prefixed name.
            fieldValue = DataUtils.normalizeEntityFieldValue(entityField, CastUtils.getStringValue(fieldValue));
            bindings.put(getBindingName(entityField.getFieldName()), CastUtils.toType(fieldValue, entityField.getSystemDataType()));
        }

        return new QueryWherePart(bindingQueryTemplate, bindings);
    }

    /**
     * Values are positional: the first value goes to the first reconciliation field. For example,
     * fields [A, B] and values ["1","2"] give {A:"1", B:"2"}. A null or empty list throws.
     */
    public QueryWherePart getReconciliationQueryPart(List<String> values) {
        if (CommonUtils.isEmpty(values)) {
            throw new IllegalArgumentException("values can't be null");
        }
        Map<String, Object> fields = CastUtils.toMap(reconciliationFields, values.toArray());

        return getReconciliationQueryPart(fields);
    }

    /**
     * The same checks apply as in getReconciliationQueryPart, but each value is written into the
     * text by SQLUtils.equal and the parts are joined with " and ".
     */
    public String getReconciliationQueryQuery(Map<String, Object> fields) {
        List<String> queryParts = new ArrayList<>();

        for (String fieldName : reconciliationFields) {
            Object fieldValue = fields.get(fieldName);
            // Сопоставление по пустым значениям невозможно, поэтому условие не формируется
            if (fieldValue == null) {
                return null;
            }
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
            fieldValue = DataUtils.normalizeEntityFieldValue(entityField, CastUtils.getStringValue(fieldValue));
            queryParts.add(SQLUtils.equal(entityField, fieldValue));
        }

        return CommonUtils.join(queryParts, " and ");
    }

    /**
     * Builds the parameter name used in both the template and the bindings map.
     */
    private String getBindingName(String fieldName) {
        return "_" + fieldName;
    }
}

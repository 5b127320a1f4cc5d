/*
 * Loads one table-level integration mapping by its short name and exposes it as fixed settings:
 * target table, reconciliation type and query, merge strategy, script code, the active field
 * mappings and the fields used for reconciliation. All loading and checking happens in the
 * constructor, which reads the mapping record, then its field mappings, derives the reconciliation
 * field list and validates mappings that are not abstract. Two skip conditions are kept as script
 * text and evaluated on demand against an element and, for records, the mapped, old and parent
 * records.
 */
package ru.ip.server.integration.v2.mapping;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.reconciliation.MergeType;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.reconciliation.IntegrationReconciliationType;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class IntegrationEntityMapping {
    /**
     * Column names read from the mapping record.
     */
    public static final String RECONCILIATION_QUERY = "reconciliationQuery";
    public static final String CODE = "code";
    public static final String CODE_BEFORE_RECONCILIATION = "code_before_reconciliation";
    public static final String RECONCILIATION_TYPE = "reconciliationType";
    public static final String TABLE_NAME = "tableName";
    public static final String IS_ABSTRACT = "isAbstract";
    public static final String INTEGRATION_ROOT_NAME = "integrationRootName";
    public static final String MERGE_STRATEGY_TYPE = "mergeStrategyType";
    public static final String DATA_SKIP_CONDITION = "data_skip_condition";
    public static final String RECORD_SKIP_CONDITION = "record_skip_condition";
    private final String shortName;
    private final String displayName;
    private final String tableName;
    private final Boolean isAbstract;
    private final String integrationRootName;
    private final IntegrationReconciliationType reconciliationType;
    private final String reconciliationQuery;
    private final MergeType mergeStrategyType;
    private final String codeBeforeReconciliation;
    private final String codeBeforeSave;
    private final List<IntegrationFieldMapping> fields;
    /**
     * System field names of the field mappings flagged for reconciliation, in the order of fields.
     */
    private final List<String> reconciliationFieldNames;
    /**
     * Script text evaluated by getDataSkipCondition; null means the data is never skipped.
     */
    private final String dataSkipCondition;
    private final String recordSkipCondition;

    public IntegrationEntityMapping(String shortName) {
        // The short name is checked first because the record lookup on the next line reads it.
        this.shortName = setShortNameIfNotEmpty(shortName);
        EntityDTO entityMapping = getEntityIfNotEmptyThrow();
        this.displayName = entityMapping.getAsString(FieldNameConstants.DISPLAY_NAME);
        this.tableName = entityMapping.getAsString(TABLE_NAME);
        this.isAbstract = entityMapping.getAsBooleanNullSub(IS_ABSTRACT, false);
        this.integrationRootName = entityMapping.getAsString(INTEGRATION_ROOT_NAME);
        // FIELD is used when fromString finds no matching type.
        this.reconciliationType = setReconciliationTypeOrElseDefault(entityMapping.getAsString(RECONCILIATION_TYPE));
        this.reconciliationQuery = entityMapping.getAsString(RECONCILIATION_QUERY);
        this.mergeStrategyType = MergeType.fromInteger(entityMapping.getAsInteger(MERGE_STRATEGY_TYPE));
        this.codeBeforeReconciliation = entityMapping.getAsString(CODE_BEFORE_RECONCILIATION);
        this.codeBeforeSave = entityMapping.getAsString(CODE);
        // fields must be loaded before reconciliationFieldNames, which is derived from it;
        // swapping the two calls would stream a null list.
        this.fields = setCoupledIntegrationFieldMappings();
        this.reconciliationFieldNames = setReconciliationFieldNames();
        this.dataSkipCondition = entityMapping.getAsString(DATA_SKIP_CONDITION);
        this.recordSkipCondition = entityMapping.getAsString(RECORD_SKIP_CONDITION);
        // Abstract mappings skip both checks, so they may lack a reconciliation query or
        // reconciliation fields.
        if (Boolean.FALSE.equals(isAbstract)) {
            validateQueryReconciliationTypeFields();
            validateReconciliationFields();
        }
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTableName() {
        return tableName;
    }

    public Boolean getAbstract() {
        return isAbstract;
    }

    public String getIntegrationRootName() {
        return integrationRootName;
    }

    public IntegrationReconciliationType getReconciliationType() {
        return reconciliationType;
    }

    public String getReconciliationQuery() {
        return reconciliationQuery;
    }

    public MergeType getMergeStrategyType() {
        return mergeStrategyType;
    }

    public String getCodeBeforeReconciliation() {
        return codeBeforeReconciliation;
    }

    public String getCodeBeforeSave() {
        return codeBeforeSave;
    }

    public List<IntegrationFieldMapping> getFields() {
        return fields;
    }

    public List<String> getReconciliationFieldNames() {
        return reconciliationFieldNames;
    }

    /**
     * Puts the element into a fresh ServerDTO under the key element and evaluates the stored
     * condition; with no condition, or a null result, the element is not skipped.
     */
    public boolean getDataSkipCondition(Element element) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set("element", element);
        return (Boolean) Optional.ofNullable(dataSkipCondition)
                .flatMap(condition -> Optional.ofNullable(JavaInterpreter.evalCondition(condition, serverDTO)))
                .orElse(Boolean.FALSE);
    }

    /**
     * Like getDataSkipCondition, but the context is built from the mapped and old records, with
     * element and parentRecord added as extra keys.
     */
    public boolean getRecordSkipCondition(Element element, EntityDTO mappedRecord, EntityDTO oldRecord, EntityDTO parentRecord) {
        ServerDTO serverDTO = new ServerDTO(mappedRecord, oldRecord);
        serverDTO.set("element", element);
        serverDTO.set("parentRecord", parentRecord);
        return (Boolean) Optional.ofNullable(recordSkipCondition)
                .flatMap(condition -> Optional.ofNullable(JavaInterpreter.evalCondition(condition, serverDTO)))
                .orElse(Boolean.FALSE);
    }

    /**
     * An empty name per CommonUtils.isEmpty throws IllegalArgumentException before any database
     * access.
     */
    private String setShortNameIfNotEmpty(String shortName) {
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(shortName)))
            throw new IllegalArgumentException("Код справочника преобразования внешних ресурсов на таблицу не должен быть пустым.");
        return shortName;
    }

    /**
     * Reads the IntegrationEntityMapping record with this short name; an empty result stops
     * construction with IllegalArgumentException.
     */
    private EntityDTO getEntityIfNotEmptyThrow() {
        EntityDTO entityMapping = QueryUtils.getRecordByShortName("IntegrationEntityMapping", this.shortName);
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(entityMapping)))
            throw new IllegalArgumentException("Справочник преобразования внешних ресурсов на таблицу c внутренним именем '" + shortName + "' не найден.");
        return entityMapping;
    }

    private IntegrationReconciliationType setReconciliationTypeOrElseDefault(String reconciliationTypeValue) {
        return IntegrationReconciliationType.fromString(reconciliationTypeValue).orElse(IntegrationReconciliationType.FIELD);
    }

    /**
     * Loads only active IntegrationFieldMapping rows whose IntegrationEntityMapping column equals
     * this short name, passed as the bound parameter iemn, and wraps each row in an
     * IntegrationFieldMapping.
     */
    private List<IntegrationFieldMapping> setCoupledIntegrationFieldMappings() {
        return QueryUtils.select().from("IntegrationFieldMapping")
                .where("IntegrationEntityMapping = :iemn")
                .andWhere(FieldNameConstants.IS_ACTIVE + " = 1")
                .bind("iemn", getShortName())
                .getRecordList()
                .stream()
                .map(IntegrationFieldMapping::new)
                .collect(Collectors.toList());
    }

    /**
     * Example: field mappings code (flagged for reconciliation) and name (not flagged) give a list
     * holding only the system field name of code.
     */
    private List<String> setReconciliationFieldNames() {
        return fields.stream()
                .filter(IntegrationFieldMapping::getReconciliationField)
                .map(IntegrationFieldMapping::getSystemFieldName)
                .collect(Collectors.toList());
    }

    /**
     * A QUERY mapping needs a non-empty reconciliation query.
     */
    private void validateQueryReconciliationTypeFields() {
        if (reconciliationType.equals(IntegrationReconciliationType.QUERY) && Boolean.TRUE.equals(CommonUtils.isEmpty(reconciliationQuery))) {
            throw new IllegalArgumentException(String.format("Для справочника преобразования таблицы с кодом '%s' с типом Запрос не определён запрос согласования.", shortName));
        }
    }

    /**
     * A FIELD mapping, the default type, needs at least one reconciliation field; otherwise it
     * throws IllegalArgumentException naming the short name.
     */
    private void validateReconciliationFields() {
        if (reconciliationType.equals(IntegrationReconciliationType.FIELD) && reconciliationFieldNames.isEmpty()) {
            throw new IllegalArgumentException("Поля согласования не определены для Справочника " + shortName);
        }
    }


}

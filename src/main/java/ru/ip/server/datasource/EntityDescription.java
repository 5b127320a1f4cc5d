/*
 * Builds an in-memory description of one entity type from its EntityType record, used to look up
 * fields, SQL table names, aliases and sequence names. Each constructor and refresh ends in
 * setContents, which copies the record's settings and indexes the kept fields by name. It also
 * groups the physical fields of table-backed entities by SQL batch and sorts array, calculated and
 * linked fields into their own lists. Batch 0 maps to the main SQL table and any other batch to
 * the attribute table. Getters return the live collections, which refresh clears and refills.
 */
package ru.ip.server.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.EntityConstraintDescription;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.delete.DeleteStrategy;
import ru.ip.server.logic.workflow.WorkflowCalculationType;
import ru.ip.server.utils.CommonUtils;

/**
 * Describes Entity as structure based on record from EntityType table.
 */
public class EntityDescription{
    /**
     * Localization key passed, with the field name and table name, when a field lookup fails.
     */
    private static final String LOCALIZATION_NO_SUCH_FIELD_EXCEPTION = "FieldFormatRestController.noSuchFieldException";
    private static final Log log = Log.getLogger(EntityDescription.class.getName());

    private Integer entityTypeId;
    private Integer workspaceId;
    private String workspaceName;
    private String tableName;
    private String displayName;
    private String shortName;
    private EntityField keyEntityField;
    private String sqlTableMain;
    private String sqlTableAttr;
    private Boolean isAuditOn;
    private Boolean isActive;
    /**
     * Filled through CommonUtils.emptySub with false as the substitute, and unboxed by
     * isKeyFieldRequired.
     */
    private Boolean isAbstract;
    private Integer baseEntityTypeId;
    private Boolean isTextSearchOn;
    private Integer fieldCountInteger;
    private Integer fieldCountDouble;
    private Integer fieldCountBoolean;
    private Integer fieldCountString;
    private Integer fieldCountText;
    private Integer fieldCountDateTime;
    private Integer fieldCountDate;
    private Integer fieldCountTime;
    private String activeCondition;
    private SourceType dataSourceType;

    private String sqlQuery;

    private String listDisplayCalculation;
    private String detailsDisplayCalculation;

    /**
     * Kept fields keyed by the field name exactly as the record gives it. getEntityField and
     * hasField convert their argument with CommonUtils.toSystemCase first, so they match only keys
     * already stored in that case.
     */
    private final Map<String, EntityField> fieldList = new HashMap<>();
    /**
     * Physical fields of a table-backed entity, grouped by their SQL batch. Its size is the batch
     * count, and an empty map makes isEmpty true, as it is for every query-backed entity.
     */
    private final Map<Integer, List<EntityField>> fieldByBatch = new HashMap<>();
    private final List<EntityField> arrayFieldList = new ArrayList<>();

    /**
     * Names of fields for which a companion field with the "_format" suffix also exists.
     */
    private final List<String> complexFormatFields = new ArrayList<>();
    private final List<String> calculatedFieldNames = new ArrayList<>();
    private final List<String> linkedFieldNames = new ArrayList<>();
    /**
     * Maps a root field name to the linked fields whose link definitions lead from it; filled by
     * addLinkedFieldDependency.
     */
    private final Map<String, List<String>> linkedFieldsRoot = new HashMap<>();

    private Boolean isWorkflowOn;
    private WorkflowCalculationType workflowCalculationType;
    private String defaultWorkflow;
    private String workflowCalculation;
    private DeleteStrategy deleteStrategy;
    /**
     * Starts as an empty mutable set and is replaced by an unmodifiable set of parsed query
     * parameters only for query sources.
     */
    private Set<String> queryBindingParameters = new HashSet<>();

    /**
     * Loads description of entity by its id
     */
    public EntityDescription(Integer entityTypeId){
        // Inactive fields are left out.
        this(entityTypeId, false);
    }

    public EntityDescription(Integer entityTypeId, Boolean importInactiveFields){
        // A missing record is reported as a ValidationException here rather than failing later
        // inside setContents.
        EntityType entityType = DBFactory.getInstance().getEntityTypeDAO().getRecordByID(EntityType.class, entityTypeId);
        if (entityType == null) {
            throw new ValidationException("EntityType with id=" + entityTypeId + " not found");
        }
        setContents(entityType, importInactiveFields);
    }

    public EntityDescription(EntityType entityType){
        this(entityType, false);
    }

    public EntityDescription(EntityType entityType, Boolean importInactiveFields){
        if (entityType == null) {
            throw new ValidationException("EntityType can't be null");
        }
        setContents(entityType, importInactiveFields);
    }

    public List<EntityField> getArrayFieldList(){
        // Returns the live internal list, which refresh clears and refills.
        return arrayFieldList;
    }

    public Integer getBaseEntityTypeId(){
        return baseEntityTypeId;
    }

    public Integer getBatchCount(){
        // Counts distinct batch numbers holding at least one physical field, e.g. fields in
        // batches 0 and 2 give 2.
        return fieldByBatch.size();
    }

    public String getDisplayName(){
        return displayName;
    }

    public String getLocalizedDisplayName(){
        return LocalizationService.getInstance().getLocalizedName(this);
    }

    public EntityField getEntityField(String fieldName){
        // A null name returns null without touching the map.
        if (fieldName != null)
            return fieldList.get(CommonUtils.toSystemCase(fieldName));
        return null;
    }

    public EntityField getEntityFieldOrThrowException(String fieldName){
        EntityField eField = getEntityField(fieldName);
        if (eField == null) {
            throw new LocalizedValidationException(LOCALIZATION_NO_SUCH_FIELD_EXCEPTION, fieldName, tableName);
        }
        return eField;
    }

    public List<EntityField> getEntityFields(){
        // Copies the values into a new list, so changing the result leaves the map intact; the
        // order follows HashMap iteration and is not fixed.
        List<EntityField> fields = new ArrayList<>();
        for (Map.Entry<String, EntityField> stringEntityFieldEntry : fieldList.entrySet()) {
            fields.add(stringEntityFieldEntry.getValue());
        }
        return fields;
    }

    public Integer getEntityTypeId(){
        return entityTypeId;
    }

    public Map<Integer, List<EntityField>> getFieldByBatch(){
        return fieldByBatch;
    }

    public Map<String, EntityField> getFieldList(){
        return fieldList;
    }

    public String getFieldType(String fieldName){
        // Unlike getEntityField, the name is used as given, with no case conversion.
        EntityField eField = fieldList.get(fieldName);
        if (eField != null)
            return eField.getFieldType();
        return null;
    }

    /**
     * Primary Key field
     *
     * @return Field belongs to pkEntityFieldId if any
     */
    public EntityField getKeyEntityField(){
        return keyEntityField;
    }

    /**
     * Name of PK field
     */
    public String getKeyFieldName(){
        // For a table-backed, non-abstract entity a missing key field is an error; query sources
        // and abstract entities get null instead.
        if(keyEntityField == null && isKeyFieldRequired()){
            throw new ServerException("Entity " + getSignature() + " has no PK field.");
        }
        if (keyEntityField != null)
            return keyEntityField.getFieldName();
        return null;
    }

    private boolean isKeyFieldRequired() {
        return dataSourceType == SourceType.TABLE && !this.isAbstract;
    }

    /**
     * Name of PK field in SQL Table
     */
    public String getKeySqlFieldName(){
        // Returns null with a warning rather than throwing, even where getKeyFieldName would
        // throw.
        if (keyEntityField != null)
            return keyEntityField.getSqlFieldName();
        else{
            log.warn("pkEntityField is NULL. EntityTypeId " + entityTypeId + " - " + tableName);
            return null;
        }
    }

    /**
     * Mapping for definition
     */
    public String getMapping(Integer batch){
        // E.g. tableName "orders" and batch 1 give "orders1".
        return tableName + batch;
    }

    public Map<String, EntityField> getPhysicalFieldList(){
        // Drops virtual fields only; array, linked and calculated fields stay, unlike with
        // isPhysicalField. The result is a new map.
        return fieldList.entrySet().stream().filter(ef -> !ef.getValue().isVirtual())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public List<String> getPhysicalFieldNames(){
        return fieldList.entrySet().stream().filter(ef -> !ef.getValue().isVirtual())
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    public String getShortName(){
        return shortName;
    }

    /**
     * Table name with entity type id
     */
    public String getSignature(){
        // E.g. tableName "orders" and id 12 give "orders (12)".
        return tableName + " (" + entityTypeId + ")";
    }

    /**
     * Workspace schema name and table name
     */
    public String getSqlFullTableName(Integer batch){
        // The workspace short name serves as the schema, followed by a dot and the table chosen by
        // batch.
        return workspaceName + "." + getSqlTableName(batch);
    }

    public String getSqlTableAttr(){
        return sqlTableAttr;
    }

    public String getSqlTableMain(){
        return sqlTableMain;
    }

    public String getSqlTableName(Integer batch){
        // Batch 0 selects the main table and every other number the attribute table; a null batch
        // fails when unboxed for the comparison.
        if (batch == 0)
            return sqlTableMain;
        else
            return sqlTableAttr;
    }

    /**
     * Table with alias for queries
     */
    public String getSqlTableWithAlias(Integer batch, Integer aliasIndexer){
        return getSqlFullTableName(batch) + " " + getTableAlias(batch, aliasIndexer);
    }

    public String getTableAlias(Integer batch, Integer aliasIndexer){
        // The alias is built by QueryBuilderHelper from this entity's type id together with the
        // batch and indexer.
        return QueryBuilderHelper.getTableAlias(entityTypeId, batch, aliasIndexer);
    }

    /**
     * Logical table name
     */
    public String getTableName(){
        return tableName;
    }

    public Integer getTypeCount(SystemDataType sdp){
        // Returns the record's stored count for the given type; any other type, including null,
        // yields null.
        if (SystemDataType.INTEGER == sdp)
            return getTypeCountInteger();
        else if (SystemDataType.DOUBLE == sdp)
            return getTypeCountDouble();
        else if (SystemDataType.BOOLEAN == sdp)
            return getTypeCountBoolean();
        else if (SystemDataType.STRING == sdp)
            return getTypeCountString();
        else if (SystemDataType.TEXT == sdp)
            return getTypeCountText();
        else if (SystemDataType.DATETIME == sdp)
            return getTypeCountDateTime();
        else if (SystemDataType.DATE == sdp)
            return getTypeCountDate();
        else if (SystemDataType.TIME == sdp)
            return getTypeCountTime();
        else
            return null;
    }

    public Integer getTypeCountBoolean(){
        return fieldCountBoolean;
    }

    public Integer getTypeCountDate(){
        return fieldCountDate;
    }

    public Integer getTypeCountDateTime(){
        return fieldCountDateTime;
    }

    public Integer getTypeCountDouble(){
        return fieldCountDouble;
    }

    public Integer getTypeCountInteger(){
        return fieldCountInteger;
    }

    public Integer getTypeCountString(){
        return fieldCountString;
    }

    public Integer getTypeCountText(){
        return fieldCountText;
    }

    public Integer getTypeCountTime(){
        return fieldCountTime;
    }

    public Integer getWorkspaceId(){
        return workspaceId;
    }

    public String getWorkspaceName(){
        return workspaceName;
    }

    public List<String> getComplexFormatFields(){
        return complexFormatFields;
    }

    public Boolean hasField(String fieldName){
        // Null is answered false before the case conversion, which would otherwise receive it.
        if(fieldName == null){
            return false;
        }
        return fieldList.containsKey(CommonUtils.toSystemCase(fieldName));
    }

    public Boolean isAuditOn(){
        return isAuditOn;
    }

    public Boolean isActive() {
        return isActive;
    }

    public Boolean isEmpty(){
        // True when no physical field was grouped by batch, which includes every query-backed
        // entity.
        return fieldByBatch.isEmpty();
    }

    public Boolean isKeyField(String fieldName){
        return isPkField(fieldName);
    }

    /**
     * Returns false when the entity has no PK field.
     */
    public Boolean isPkField(EntityField eField){
        if (eField == null || keyEntityField == null)
            return false;
        // Compares field ids rather than names or object identity, so a separately loaded copy of
        // the key field still matches.
        return keyEntityField.getEntityFieldId().equals(eField.getEntityFieldId());
    }

    /**
     * Returns false when the entity has no PK field. A null fieldName returns false.
     */
    public Boolean isPkField(String fieldName){
        // Ignores case here, while isUniqueField compares case-sensitively after converting to
        // system case.
        return keyEntityField != null && keyEntityField.getFieldName().equalsIgnoreCase(fieldName);
    }

    public Boolean isTextSearchOn(){
        return isTextSearchOn;
    }

    /**
     * Is this field Unique in table?
     */
    public Boolean isUniqueField(String fieldName){
        // The name is converted before the key check, and that check uses case-sensitive equals.
        fieldName = CommonUtils.toSystemCase(fieldName);
        if(keyEntityField != null &&
        		keyEntityField.getFieldName().equals(fieldName)){
            return true;
        }
        // Non-key fields are checked against the cached constraint description; a missing
        // description means the field is not unique.
        EntityConstraintDescription ecd = CacheManager.getInstance().getEntityConstraintDescription(this.entityTypeId);
        return ecd != null && ecd.isUniqueField(fieldName);
    }

    public Boolean isWorkflowOn(){
        // A null flag from the record reads as false.
        return CommonUtils.nullSub(isWorkflowOn, false);
    }

    public WorkflowCalculationType getWorkflowCalculationType(){
        return workflowCalculationType;
    }

    public String getDefaultWorkflow(){
        return defaultWorkflow;
    }

    public String getWorkflowCalculation(){
        return workflowCalculation;
    }

    /**
     * Re-reads the record, always with inactive fields excluded. The existing maps and lists are
     * cleared first, since setContents only adds to them.
     */
    public void refresh(){
    	EntityType entityType = DBFactory.getInstance().getEntityTypeDAO().getRecordByID(EntityType.class, entityTypeId);
		if (entityType == null) {
			throw new ValidationException("EntityType with id=" + entityTypeId + " not found");
		}
        // Without the clearing, every reloaded field would hit the duplicate-name exception in
        // setContents.
        fieldList.clear();
        fieldByBatch.clear();
        arrayFieldList.clear();
        complexFormatFields.clear();
        calculatedFieldNames.clear();
        linkedFieldNames.clear();
        linkedFieldsRoot.clear();
        // Reset so that a record which lost its key field is caught by the check at the end of
        // setContents instead of keeping the old one.
        keyEntityField = null;
        setContents(entityType, false);
    }

    public static boolean isPhysicalField(EntityField entityField){
        // Null is rejected with an exception rather than being treated as non-physical.
        if(entityField == null){
            throw new IllegalArgumentException("entityField can't be null");
        }
        // Any of the virtual, array, linked or calculated flags excludes the field regardless of
        // its SQL mapping.
        if(entityField.isVirtual() || entityField.isArray() || entityField.isLinkedField() || entityField.isCalculatedField()){
            return false;
        }
        // A field that passes the flag checks but lacks any SQL location is logged and skipped,
        // not rejected.
        if(entityField.getSqlTableName() == null || entityField.getSqlFieldName() == null || entityField.getSqlBatch() == null){
            log.warn("Skip EntityField " + entityField + " looks like physical field, but sqlTableName or sqlFieldName or sqlBatch is null!");
            return false;
        }
        return true;
    }

    /**
     * Scalar settings are copied before the field loop because the loop's duplicate-name error
     * uses tableName and entityTypeId. dataSourceType must also be known before fields are sorted
     * into batches.
     */
    private void setContents(EntityType entityType, final Boolean importInactiveFields){
        entityTypeId                = entityType.getEntityTypeId();
        workspaceId                 = entityType.getWorkspaceId();
        // The workspace short name from the cache becomes the schema prefix in getSqlFullTableName
        // and getSequenceName.
        workspaceName               = CacheManager.getInstance().getWorkspace(workspaceId).getShortName();
        // Stored in system case, the same conversion applied to field-name lookups.
        tableName                   = CommonUtils.toSystemCase(entityType.getTableName());
        sqlTableMain                = entityType.getSqlTableMain();
        sqlTableAttr                = entityType.getSqlTableAttr();
        isAuditOn                   = entityType.getIsAuditOn();
        isActive                    = entityType.getIsActive();
        isAbstract                  = CommonUtils.emptySub(entityType.getIsAbstract(), false);
        displayName                 = entityType.getDisplayName();
        shortName                   = entityType.getShortName();
        baseEntityTypeId            = entityType.getBaseEntityTypeId();
        isTextSearchOn              = entityType.isTextSearchOn();
        activeCondition             = entityType.getActiveCondition();
        dataSourceType              = SourceType.fromString(entityType.getDsType());
        sqlQuery 						= entityType.getSqlQuery();
        listDisplayCalculation      = entityType.getListDisplayCalculation();
        detailsDisplayCalculation   = entityType.getDetailsDisplayCalculation();
        fieldCountInteger           = entityType.getFieldCountInteger();
        fieldCountDouble            = entityType.getFieldCountDouble();
        fieldCountBoolean           = entityType.getFieldCountBoolean();
        fieldCountString            = entityType.getFieldCountString();
        fieldCountText              = entityType.getFieldCountText();
        fieldCountDateTime          = entityType.getFieldCountDateTime();
        fieldCountDate              = entityType.getFieldCountDate();
        fieldCountTime              = entityType.getFieldCountTime();
        isWorkflowOn                = entityType.getIsWorkflowOn();
        // An unrecognised or missing value falls back to CONSTANT.
        workflowCalculationType     = WorkflowCalculationType.fromString(entityType.getWorkflowCalculationType()).orElse(WorkflowCalculationType.CONSTANT);
        defaultWorkflow             = entityType.getDefaultWorkflow();
        workflowCalculation         = entityType.getWorkflowCalculation();
        // An unrecognised or missing value falls back to STRICT.
        deleteStrategy              = DeleteStrategy.fromString(entityType.getDeleteStrategy()).orElse(DeleteStrategy.STRICT);
        if(SourceType.QUERY.equals(dataSourceType)) {
        	// Only query sources parse binding parameters; for table sources the existing set
        	// stays, which is empty on a new object.
        	queryBindingParameters = Collections.unmodifiableSet(SQLUtils.findBindingParameters(sqlQuery));
        }

        entityType.getFieldList().forEach(eField -> {
            // Inactive fields are kept only when importInactiveFields is true.
            if(importInactiveFields || eField.isActive()){
                // A second field with the same name stops loading with a ServerException.
                if (fieldList.containsKey(eField.getFieldName()))
                    throw new ServerException("Duplicate Field Name: " + eField.getFieldName() + "' definition for EntityType: " + tableName
                            + " (" + entityTypeId + ")");
                fieldList.put(eField.getFieldName(), eField);
                // The key field is found by exact, case-sensitive equality with the record's
                // pkFieldName.
                if ( eField.getFieldName().equals(entityType.getPkFieldName()) )
                    keyEntityField = eField;
                // E.g. for a table source, fields A and B in batch 0 and C in batch 1 give {0: [A,
                // B], 1: [C]}. Physical fields of query sources fall through this chain and are
                // kept only in fieldList.
                if (dataSourceType == SourceType.TABLE && isPhysicalField(eField)) {
                	Integer batch = eField.getSqlBatch();
                    if (fieldByBatch.containsKey(batch)){
                        List<EntityField>batchFields = fieldByBatch.get(batch);
                        batchFields.add(eField);
                    }else{
                        List<EntityField> batchFields = new ArrayList<>();
                        batchFields.add(eField);
                        fieldByBatch.put(batch, batchFields);
                    }
                }
                else if (eField.isArray()) {
                    arrayFieldList.add(eField);
                }
                else if(eField.isCalculatedField()){
                    calculatedFieldNames.add(eField.getFieldName());
                }
                else if(eField.isLinkedField()){
                    linkedFieldNames.add(eField.getFieldName());
                    addLinkedFieldDependency(eField);
                }
            }
        });

        // Runs after the loop so all names are present. E.g. fields "price" and "price_format" add
        // "price", while "price_format" is added only if "price_format_format" also exists.
        for (String fieldName : fieldList.keySet()) {
            if (fieldList.containsKey(getComplexFieldName(fieldName)))
                complexFormatFields.add(fieldName);
        }

        // Checked only after all fields are read, since the key field can appear anywhere in the
        // list.
        if (keyEntityField == null && isKeyFieldRequired())
            throw new ServerException("Primary Key was not found in Field List. Check fields for '" + tableName + " (" + entityTypeId + ")'. EntityField with name '"
                    + entityType.getPkFieldName() + "' expected.");

    }

    public String getViewName(){
        return getViewName(tableName);
    }

    public static String getViewName(String tableName){
        // E.g. "orders" gives "v_orders".
        return "v_" + tableName;
    }

    private void addLinkedFieldDependency(EntityField linkedField){
        // Non-linked fields are ignored.
        if(!linkedField.isLinkedField()) return;
        // The root is the key of the pair QueryBuilderHelper derives from the link definition.
        // Dependents keep insertion order, e.g. linked fields "x" then "y" on root "r" give r →
        // [x, y].
        Pair<String, String> jPair = QueryBuilderHelper.getJoinKeyFieldPairByFirst(linkedField.getLinkDefinition());
        String rootFieldName = jPair.getKey();
        List<String> dependFields = linkedFieldsRoot.get(rootFieldName);
        if(dependFields == null){
            dependFields = new ArrayList<>();
            dependFields.add(linkedField.getFieldName());
            linkedFieldsRoot.put(rootFieldName, dependFields);
        }else{
            dependFields.add(linkedField.getFieldName());
        }
    }
    public boolean isRootField(String fieldName){
       // The argument is converted to system case, while root keys are stored as the helper
       // returned them.
       return linkedFieldsRoot.containsKey(CommonUtils.toSystemCase(fieldName));
    }
    public List<String> getDependFields(String fieldName){
        // Wraps the list in an unmodifiable view; an unknown field name gives an empty list
        // instead of null.
        return Collections.unmodifiableList(
        		CommonUtils.nullSub(linkedFieldsRoot.get(CommonUtils.toSystemCase(fieldName)), new ArrayList<>()));
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("EntityDescription [tableName=").append(tableName).append(" (").append(entityTypeId).append(")")
                .append(", workspaceId=").append(workspaceId);
        sb.append(", baseEntityTypeId=").append(baseEntityTypeId)
                .append(", dataSourceType=").append(dataSourceType);
        // Table sources show their two SQL tables; query sources show the query with line breaks
        // replaced by spaces.
        if(dataSourceType == SourceType.TABLE) {
        	sb.append("sqlTableMain=").append(sqlTableMain)
            	.append(", sqlTableAttr=").append(sqlTableAttr);
        }else if(dataSourceType ==  SourceType.QUERY) {
        	sb.append("\nsqlQuery=").append(CommonUtils.replaceIfNotNull(sqlQuery, "\n", " ")).append("\n");
        }
        sb.append(", isWorkflowOn=").append(isWorkflowOn)
                .append(", isTextSearchOn=").append(isTextSearchOn)
                .append(", isAuditOn=").append(isAuditOn);
        sb.append("]");
        return sb.toString();
    }

	public String getActiveCondition() {
		return activeCondition;
	}

	public SourceType getSourceType() {
		return dataSourceType;
	}

	public Boolean isTableSourceType()  {
		return dataSourceType == SourceType.TABLE;
	}

	public Boolean isQuerySourceType()  {
		return dataSourceType == SourceType.QUERY;
	}

	public Boolean isQuerySourceTypeWithParameters()  {
		return isQuerySourceType() && hasParametersQuery();
	}

	public Boolean hasParametersQuery() {
		// Only looks for an "@" character anywhere in the query text, independently of the parsed
		// queryBindingParameters set.
		return Objects.nonNull(getSqlQuery()) && getSqlQuery().contains("@");
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public Set<String> getQueryBindingParameters(){
		return queryBindingParameters;
	}
	public String getListDisplayCalculation() {
		return listDisplayCalculation;
	}

	public String getDetailsDisplayCalculation() {
		return detailsDisplayCalculation;
	}

	public Boolean isReadOnly() {
		// Every source other than TABLE is read-only.
		return dataSourceType != SourceType.TABLE;
	}

	public final String getSequenceName() {
		// Query sources have no sequence. Otherwise the name is schema, dot, main table and
		// "__seq", passed through CommonUtils.toLowerCase; e.g. "Sales" and "Orders" give
		// "Sales.Orders__seq" before that conversion.
		if (dataSourceType == SourceType.QUERY) {
			return null;
		}
		return getFullSequenceName(workspaceName, sqlTableMain);
	}

	public static String getFullSequenceName(String schemaName, String sqlTableName) {
		return CommonUtils.toLowerCase(schemaName + "." + getSequenceName(sqlTableName));
	}

	public static String getSequenceName(String sqlTableName) {
		return CommonUtils.toLowerCase(sqlTableName + "__seq");
	}

	public static String getComplexFieldName(String valueFieldName){
		// E.g. "price" gives "price_format"; setContents uses this to detect complex-format
		// fields.
		return valueFieldName + "_format";
	}

	public List<String> getCalculatedFieldNames() {
		return calculatedFieldNames;
	}

	public List<String> getLinkedFieldNames() {
		return linkedFieldNames;
	}


	public DeleteStrategy getDeleteStrategy(){
		return deleteStrategy;
	}
}

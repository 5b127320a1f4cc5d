package ru.ip.server.database.ddl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityTypeUtils;

/**
 * Builds the CREATE TABLE commands for the physical tables of an entity type, with the names the
 * Hibernate mapping (HibernateMappingEngine) and the query builder read:
 * <ul>
 * <li>batch 0 is the main table: key column as PRIMARY KEY, the declared batch 0 columns and the
 * pooled columns &lt;type&gt;_0 .. &lt;type&gt;_{fcount-1}, plus the key sequence
 * &lt;schema&gt;.&lt;sql_table_main&gt;__seq;</li>
 * <li>any other batch is the single attribute table shared by all batches above 0: key column,
 * BATCH, the pooled columns and PRIMARY KEY (key, BATCH).</li>
 * </ul>
 * Tables and the sequence are granted to the workspace database user and to SYSTEM_USER.
 */
public class DDLGenerator {

    /**
     * Column of the attribute table that holds the batch number, as in the composite key of the
     * attribute mapping.
     */
    public static final String BATCH_SQL_FIELD_NAME = "batch";

    /**
     * Pooled columns are created in this order.
     */
    private static final List<SystemDataType> POOL_DATA_TYPES = Arrays.asList(
            SystemDataType.INTEGER,
            SystemDataType.DOUBLE,
            SystemDataType.BOOLEAN,
            SystemDataType.STRING,
            SystemDataType.TEXT,
            SystemDataType.DATETIME,
            SystemDataType.DATE,
            SystemDataType.TIME);

    /**
     * The main table and, if the entity type has one, the attribute table.
     */
    public List<String> createEntityTypeTables(EntityDescription entityDescription) {
        // The main table's commands come first, so its table and sequence exist before the
        // attribute table is created.
        List<String> commands = new ArrayList<>(createTableByBatch(entityDescription, 0));
        if (!CommonUtils.isEmpty(entityDescription.getSqlTableAttr())) {
            // Batch 1 stands for every batch above 0, because they all share one attribute table.
            // That table is created only when the entity type names one.
            commands.addAll(createTableByBatch(entityDescription, 1));
        }
        return commands;
    }

    /**
     * Batch 0 gives the main table and its sequence; any other batch gives the attribute table,
     * which holds the fields of every batch above 0.
     */
    public List<String> createTableByBatch(EntityDescription entityDescription, Integer batch) {
        EntityField keyField = entityDescription.getKeyEntityField();
        // Without a key field neither table can have its primary key, so this fails before any
        // command is built.
        if (keyField == null) {
            throw new IllegalArgumentException("Entity " + entityDescription.getSignature() + " has no PK field.");
        }
        String sqlFullTableName = entityDescription.getSqlFullTableName(batch);
        String keySqlFieldName = CommonUtils.toSystemCase(keyField.getSqlFieldName());
        String keySqlDataType = getSqlDataTypeFromSystemDataType(keyField.getSystemDataType());

        // Column name (lower case) to its definition; the first definition of a name wins, so a
        // declared field stored in a pooled column does not add the column twice.
        Map<String, String> columns = new LinkedHashMap<>();
        String primaryKey;
        // The batch is boxed, so a null batch throws NullPointerException here.
        if (batch == 0) {
            columns.put(keySqlFieldName, keySqlDataType + " PRIMARY KEY");
            primaryKey = null;
        } else {
            columns.put(keySqlFieldName, keySqlDataType + " NOT NULL");
            columns.put(BATCH_SQL_FIELD_NAME, getSqlDataTypeFromSystemDataType(SystemDataType.INTEGER) + " NOT NULL");
            // With the composite key, a record has at most one row per batch in the attribute
            // table.
            primaryKey = "PRIMARY KEY (" + keySqlFieldName + ", " + BATCH_SQL_FIELD_NAME + ")";
        }
        entityDescription.getFieldByBatch().forEach((fieldBatch, fields) -> {
            // The main table takes only the batch 0 fields. The attribute table takes the fields
            // of every batch above 0.
            if ((batch == 0) == (fieldBatch == 0)) {
                // Sorting makes the column order independent of the order of the field list.
                // putIfAbsent keeps the key column's definition if a field reuses its name.
                fields.stream().sorted().forEach(field -> columns.putIfAbsent(CommonUtils.toSystemCase(field.getSqlFieldName()),
                        getSqlDataTypeFromSystemDataType(field.getSystemDataType())));
            }
        });
        // Pooled columns come after the declared fields, with numbers 0 to count-1. For example,
        // an INTEGER count of 2 adds the names genSqlFieldName gives for 0 and 1. A null count
        // adds none.
        for (SystemDataType poolDataType : POOL_DATA_TYPES) {
            int poolSize = CommonUtils.nullSub(entityDescription.getTypeCount(poolDataType), 0);
            for (int fieldNumber = 0; fieldNumber < poolSize; fieldNumber++) {
                columns.putIfAbsent(EntityTypeUtils.genSqlFieldName(poolDataType, fieldNumber),
                        getSqlDataTypeFromSystemDataType(poolDataType));
            }
        }

        List<String> columnDefinitions = new ArrayList<>();
        columns.forEach((sqlFieldName, sqlDefinition) -> columnDefinitions.add(sqlFieldName + " " + sqlDefinition));
        // The table constraint goes after all column definitions.
        if (primaryKey != null) {
            columnDefinitions.add(primaryKey);
        }

        String wsDbUserName = Workspace.getDBUserName(entityDescription.getWorkspaceName());
        List<String> commands = new ArrayList<>();
        // CREATE TABLE has no IF NOT EXISTS, so running it again for an existing table fails.
        commands.add("CREATE TABLE " + sqlFullTableName + " (" + String.join(", ", columnDefinitions) + ")");
        commands.add(DDLEngine.generateGrantAllOnTable(sqlFullTableName, wsDbUserName));
        commands.add(DDLEngine.generateGrantAllOnTable(sqlFullTableName, Constants.SYSTEM_WORKSPACE_USER));
        if (batch == 0) {
            String sequenceName = entityDescription.getSequenceName();
            // An existing sequence is kept, so its current value is not reset.
            commands.add("CREATE SEQUENCE IF NOT EXISTS " + sequenceName);
            commands.add("GRANT ALL ON SEQUENCE " + sequenceName + " TO " + wsDbUserName);
            commands.add("GRANT ALL ON SEQUENCE " + sequenceName + " TO " + Constants.SYSTEM_WORKSPACE_USER);
        }
        return commands;
    }

    /**
     * Column type of a field type. BOOLEAN is stored as integer 0/1, as the Hibernate
     * NumericBooleanType mapping reads it.
     */
    public static String getSqlDataTypeFromSystemDataType(SystemDataType systemDataType) {
        // Null has no column type, so it is rejected rather than falling to the default branch.
        if (systemDataType == null) {
            throw new IllegalArgumentException("systemDataType can't be null");
        }
        switch (systemDataType) {
            case INTEGER:
            case BOOLEAN:
                return "integer";
            case DOUBLE:
                return "double precision";
            case STRING:
                return "varchar(" + Constants.STRING_VAR_CHAR_DEFAULT_SIZE + ")";
            case TEXT:
                return "text";
            case DATETIME:
                return "timestamp";
            case DATE:
                return "date";
            case TIME:
                return "time";
            // Types outside this switch have no pooled columns, so no table can declare them.
            default:
                throw new IllegalArgumentException("No SQL data type for " + systemDataType.getDataType() + " fields");
        }
    }
}

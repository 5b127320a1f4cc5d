/*
 * Checks a table-backed entity's fields against the column types that DatabaseInfo reports for its
 * main and attribute tables in the workspace's schema. Both column maps are loaded once up front,
 * each physical field is routed to one of them by its SQL table name, and the type found is tested
 * with isCompatibleTypes. A column missing from its map stops validation with a
 * ValidationException. A type mismatch only adds a DANGER message and a log warning, so later
 * fields are still checked.
 */
package ru.ip.server.logic.system.entitytype;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class TableEntityTypeValidator implements EntityTypeValidator {
    private static final Log log = Log.getLogger(TableEntityTypeValidator.class);

    @Override
    public void validateBasicFields() {
    }

    /**
     * Проверка существования полей в БД и совместимости их системных типов с типами колонок таблиц
     */
    @Override
    public void validateFieldSystemAndSqlTypes(EntityDescription entityDescription) {
        // Non-table descriptions are ignored, and the skipEntityValidation environment flag, false
        // by default, turns the whole check off.
        if (entityDescription.getSourceType() != SourceType.TABLE) {
            return;
        }

        if (ContextUtils.getBooleanEnvVar("skipEntityValidation", false)) {
            return;
        }

        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        // The workspace short name serves as the schema name, and both maps go from column name to
        // SQL type name.
        Map<String, String> fieldsMainTableSqlType = getFieldsSqlType(workspace.getShortName(), entityDescription.getSqlTableMain());
        Map<String, String> fieldsAttrTableSqlType = getFieldsSqlType(workspace.getShortName(), entityDescription.getSqlTableAttr());

        entityDescription.getPhysicalFieldList().values().forEach(entityField -> {
            if (entityField.isArray() || entityField.isVirtual() || entityField.isCalculatedField()
                    || entityField.getSqlTableName() == null || entityField.getSqlFieldName() == null) {
                return;
            }
            // A field whose table does not match the main table is looked up in the attribute map,
            // even when it names some third table.
            final boolean isMainTable = CommonUtils.isSame(entityDescription.getSqlTableMain(), entityField.getSqlTableName());
            final Map<String, String> fieldsSqlType = isMainTable ? fieldsMainTableSqlType : fieldsAttrTableSqlType;
            String sqlType = fieldsSqlType.get(entityField.getSqlFieldName());

            // A column absent from its map, including one whose table name was empty and so
            // produced an empty map, ends the loop here. The exception propagates out of forEach,
            // and the fields after it go unchecked.
            if (sqlType == null) {
                log.error(String.format(
                        "Unknown sqlType for sql_field_name %s. See check query %n%s%n "
                                + "bindings:%n _tbl_schema=%s %n _tbl_name=%s",
                        entityField.getSqlFieldName(), DatabaseInfo.CHECK_SQL_TYPES_QUERY, workspace.getShortName(), entityField.getSqlTableName()));
                throw new ValidationException(
                        "Unknown sqlType for sql_field_name=" + entityField.getSqlFieldName() + " in sql_table_name=" +
                                entityField.getSqlTableName() + " (see entityTypeId=" + entityField.getEntityTypeId() + ")");
            }

            if (!isCompatibleTypes(
                    entityField.getSystemDataType(),
                    sqlType
            )) {
                String messageText = String.format(
                        SQL_TYPE_MISMATCH,
                        entityField.getSystemDataType(),
                        entityField.getFieldName(),
                        entityDescription.getTableName(),
                        entityField.getEntityFieldId(),
                        fieldsSqlType.get(entityField.getSqlFieldName())
                );
                ContextUtils.addMessage(messageText, MessageType.DANGER);
                log.warn(messageText);
            }
        });
    }

    /**
     * An empty table name, for instance when no attribute table is set, yields an empty map
     * instead of querying the database.
     */
    private Map<String, String> getFieldsSqlType(String schemaName, String table) {
        if (CommonUtils.isEmpty(table)) {
            return new HashMap<>();
        }
        return DatabaseInfo.getFieldsSqlType(schemaName, table);
    }
}

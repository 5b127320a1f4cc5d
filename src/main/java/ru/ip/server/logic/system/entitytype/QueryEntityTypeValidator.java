/*
 * Checks a query-backed entity's field types by asking PostgreSQL what each column of the query
 * actually returns. It runs the query once with pg_typeof for every non-virtual field, takes the
 * first row, and compares each physical field's declared system type against the returned type
 * name through isCompatibleTypes. Mismatches become warnings in the request context and the log,
 * and nothing is thrown.
 */
package ru.ip.server.logic.system.entitytype;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class QueryEntityTypeValidator implements EntityTypeValidator {
    private static final Log log = Log.getLogger(QueryEntityTypeValidator.class);

    @Override
    public void validateBasicFields() {
    }

    /**
     * Проверка совместимости системных типов полей с типами колонок, возвращаемых запросом
     */
    @Override
    public void validateFieldSystemAndSqlTypes(EntityDescription entityDescription) {
        // A query text containing '@' or 'Lib.' is logged as parameterised and left unchecked, so
        // it is never executed here.
        if (entityDescription.getSqlQuery().contains("@") || entityDescription.getSqlQuery().contains("Lib.")) {
            log.warn("Проверка типов колонок не будет выполнена для таблицы " + entityDescription.getTableName()
                    + " т.к. запрос является параметризованным");
            return;
        }
        String alias = QueryBuilderHelper.getTableAlias(entityDescription.getEntityTypeId(), 0, 0);
        List<String> selectFields = new ArrayList<>();
        // Each column is cast to varchar so the record holds type names as strings, such as
        // 'integer' or 'character varying', aliased back to the field name for the lookup below.
        entityDescription.getFieldList().values().stream()
                .filter(ef -> !ef.isVirtual())
                .forEach(ef -> selectFields.add("cast(pg_typeof(" + alias + "." + ef.getFieldName() + ") as varchar(" + Constants.STRING_VAR_CHAR_DEFAULT_SIZE + ")) as " + ef.getFieldName()));
        // pg_typeof reads types from actual row values, so one row is enough, and an empty result
        // leaves nothing to compare; that case only logs a warning.
        EntityDTO entityFieldTypes = QueryUtils.select(selectFields)
                .from(entityDescription)
                .limitWithOffset(0, 1)
                .getRecord();
        if (CommonUtils.isEmpty(entityFieldTypes)) {
            log.warn(String.format(FAILED_IDENTIFY_SQL_TYPES, entityDescription.getTableName()));
            return;
        }
        entityDescription.getPhysicalFieldList().values().forEach(entityField -> {
            String sqlType = entityFieldTypes.getAsString(entityField.getFieldName());
            if (entityField.isArray() || entityField.isVirtual() || entityField.isCalculatedField()) {
                return;
            }
            // Fields without an SQL column name are not compared, so a type lookup that found
            // nothing for them raises no message.
            if (entityField.getSqlFieldName() != null
                    && !isCompatibleTypes(
                    entityField.getSystemDataType(),
                    sqlType
            )) {
                String messageText = String.format(
                        SQL_TYPE_MISMATCH,
                        entityField.getSystemDataType(),
                        entityField.getFieldName(),
                        entityDescription.getTableName(),
                        entityField.getEntityFieldId(),
                        sqlType
                );
                ContextUtils.addMessage(messageText, MessageType.WARNING);
                log.warn(messageText);
            }
        });
    }
}

/*
 * Turns a filled-in entity DTO into a SQL WHERE fragment for a query-by-example search. Each
 * searchable physical field whose value is not null becomes one condition. Text fields are
 * gathered and sent as one query to the text index, and the ids it returns become a key IN (...)
 * condition. The other fields become range, array or like conditions. The conditions are joined
 * with AND. When there are no conditions, the result is isActive=1 if the table has that field,
 * and 1=1 if it does not. A null entity or any exception gives the always-false 0=1.
 */
package ru.ip.server.search;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.search.text.TextIndexSearcher;
import ru.ip.server.search.text.TextIndexSearcherFactory;
import ru.ip.server.search.text.TextSearchQuery;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ExceptionUtils;

public class SearchEngine {

    private final static Log log = Log.getLogger(SearchEngine.class);


    private SearchEngine() {}

    /**
     * Passes an empty range map, so the range branch is never taken and every non-text field goes
     * to the array or like branch.
     */
    public static String createQueryByEntity(EntityDTO entity) {
    	return createQueryByEntity(entity, new HashMap<>());
    }

    /**
     * For a field that has an entry in fieldValueRanges, its Pair goes to SQLUtils.likeOrRange
     * together with the field's string value. A null map is accepted and treated like an empty
     * one.
     */
    public static String createQueryByEntity(EntityDTO entity, Map<String, Pair<Object, Object>> fieldValueRanges) {
        if (entity == null) {
            // 0=1 is false for every row, so a missing entity finds nothing instead of the whole
            // table.
            return "0=1";
        }
        // да, Set. Условие может встретиться несколько раз, не нужно его дублировать
        Set<String> conditionEntryList = new HashSet<>();
        // Since the conditions sit in a HashSet, their order in the joined string is not fixed;
        // this is harmless only because they are all ANDed together.
        try {
            //проверяем само дто
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());
            //пока не берем вложенные дто  у полей типа ENTITY
            Map<String, EntityField> physicalFields = eDescription.getPhysicalFieldList();
            //По текстовым полям ищем по индексу
            Map<String, String> textSearchMap = new HashMap<>();
            for (Map.Entry<String, EntityField> fieldPair : physicalFields.entrySet()) {
                String fieldName = fieldPair.getKey();
                // A null value means the field was left empty in the example DTO, so it adds no
                // criterion.
                String fieldValue = entity.getAsString(fieldName);
                EntityField eField = fieldPair.getValue();
                // Non-searchable fields are skipped even when they have a value.
                if (eField.isSearchable() && fieldValue != null) {
                    if (eField.getSystemDataType() == SystemDataType.TEXT) {
                        if (eDescription.isTextSearchOn()) {
                            // All text criteria go into one map, so the text index is asked only
                            // once and yields a single IN condition.
                            textSearchMap.put(eField.getFieldName(), fieldValue);
                        } else {
                            //Ignore it
                            log.info("Search by Text Field '" + eField.getFieldName() + "' ignored. Text search is OFF for '" + eDescription.getTableName() + "'");
                        }
                    } else {
                        // A range entry takes precedence over the array and like handling for the
                        // same field.
                        if (fieldValueRanges != null && fieldValueRanges.containsKey(fieldName)) {
                            conditionEntryList.add(SQLUtils.likeOrRange(fieldName, eField.getSystemDataType(), fieldValue, fieldValueRanges.get(fieldName)));
                        }else if (eField.isArray()) {
                            //ArrayField - ищем по структуре вида: loadMethod, например, 2,4,3
                            conditionEntryList.add(QueryBuilderHelper.normalizeArrayField(eDescription, fieldName, SQLUtils.in("", eField.getSystemDataType(), CastUtils.getStringArray(fieldValue))));
                        } else {
                            // This is the default for a scalar non-text field with no range entry.
                            conditionEntryList.add(SQLUtils.like(fieldName, eField.getSystemDataType(), fieldValue));
                        }
                    }
                }
            }
            // This runs only if some searchable TEXT field had a value and text search is on for
            // the table.
            if (!textSearchMap.isEmpty()) {
                TextIndexSearcher indexSearcher = TextIndexSearcherFactory.getIndexSearcher();
                TextSearchQuery textSearchQuery = new TextSearchQuery();
                textSearchQuery.setTextByFields(textSearchMap);
                // The ids the index returns for this table are matched against the key column as
                // Integer values.
                conditionEntryList.add(SQLUtils.in(eDescription.getKeyFieldName(), indexSearcher.searchIds(eDescription.getTableName(), textSearchQuery), Integer.class));
            }
            // This fallback applies only when nothing at all was collected, text condition
            // included; a DTO with no criteria then lists only the rows with isActive=1.
            if (conditionEntryList.isEmpty() && eDescription.hasField("isActive")) {
                conditionEntryList.add("isActive=1");
            }

            if (conditionEntryList.isEmpty()) {
                return "1=1";
            } else {
                // For example, two conditions "a LIKE x" and "b=1" give "a LIKE x AND b=1", in
                // either order.
                return StringUtils.join(conditionEntryList, " AND ");
            }
        } catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            log.info("Unable to getQuery: " + e);
            return "0=1";
        }
    }
}

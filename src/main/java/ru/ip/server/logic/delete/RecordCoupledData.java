/*
 * Holds one table, one of its fields and the key ids of records in that table whose field
 * references a deleted record, and renders them as a localized message line.
 */
package ru.ip.server.logic.delete;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.localization.LocalizationService;

/**
 * Class for collect coupled data per table and field.
 */
public class RecordCoupledData {

    private static final String LOCALIZED_MESSAGE_CODE = "RecordCoupledData.buildMessage";

    private final String table;
    private final String field;
    /**
     * Ids as returned by the reference query, kept as given.
     */
    private final List<Integer> recordIds;

    public RecordCoupledData(String table, String field, List<Integer> recordIds) {
        this.table = table;
        this.field = field;
        this.recordIds = recordIds;
    }

    public String getTable() {
        return table;
    }

    public String getField() {
        return field;
    }

    public List<Integer> getRecordIds() {
        return recordIds;
    }

    /**
     * Resolves the table and field display names from the cached entity description and passes
     * them with the raw table name, field name and id list to the localized message, so both table
     * and field must still be known to the cache.
     */
    public String buildMessage() {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(table);
        String tableDisplayName = entityDescription.getDisplayName();
        String fieldDisplayName = entityDescription.getEntityField(field).getDisplayName();
        return LocalizationService.getInstance().getLocalizedSystemMessage(LOCALIZED_MESSAGE_CODE, tableDisplayName, getTable(), fieldDisplayName, getField(), getRecordIds());
    }

    @Override
    public String toString() {
        return "RecordCoupledData{" +
                "table='" + table + '\'' +
                ", field='" + field + '\'' +
                ", recordIds=" + recordIds +
                '}';
    }
}

/*
 * Normalizes entity field values into the forms their field definitions call for, either on one
 * record or on every record a query selects, and builds a collapsed display string for lookup
 * fields. normalizeStringFieldValuesByQuery scrolls the records and passes each through
 * normalizeEntityFieldValues, which calls normalizeEntityFieldValue once per field, then writes
 * them back in batches. getFieldCollapsedValue queries a field's lookup entity and joins the
 * display values of the matching rows into one string. It then stores that string on the parent
 * record and persists it; updateFieldCollapsedValue calls it and writes only a non-empty result.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilder;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;

public class DataUtils {
	
	private static final Log log = Log.getLogger(DataUtils.class.getName());	

    private DataUtils() {
        // hide public constructor for utility class
    }

    /**
     * A null field list leaves the record unchanged. Each value is read as a string and fields
     * with no value are skipped, so normalizing never adds a field to the record.
     */
    public static void normalizeEntityFieldValues(List<EntityField> entityFields, EntityDTO entityDTO) {
        if (entityFields == null) {
            return;
        }
        entityFields.forEach(entityField -> {
            String fieldValue = entityDTO.getAsString(entityField.getFieldName());
            if (fieldValue != null) {
                entityDTO.set(entityField, normalizeEntityFieldValue(entityField, fieldValue));
            }
        });
    }

    /**
     * Branch order matters: array fields are handled first, so an array field with the string
     * format is converted element by element and never name-normalized. Integer arrays stay
     * integer arrays and arrays of any other system type become string arrays. Non-array
     * string-format fields go through name normalization, and every other value is cast to the
     * field's system data type.
     */
    public static Object normalizeEntityFieldValue(EntityField entityField, Object fieldValue) {
        if (fieldValue == null) {
            return null;
        }

        if (entityField.isArray()) {
            if (SystemDataType.INTEGER.equals(entityField.getSystemDataType())) {
                return CastUtils.getIntegerArray(fieldValue);
            } else {
                return CastUtils.getStringArray(fieldValue);
            }
        }

        if (FieldFormat.STRING.equals(entityField.getFieldFormatId())) {
            return CommonUtils.normalizeName(CastUtils.getStringValue(fieldValue));
        }

        return CastUtils.toType(fieldValue, entityField.getSystemDataType());
    }

    /**
     * Only non-array string-format fields are rewritten; every other field on the fetched records
     * is written back as loaded.
     */
    public static void normalizeStringFieldValuesByQuery(String tableName, String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        List<EntityField> entityFields = entityDescription
                .getEntityFields()
                .stream()
                .filter(entityField -> !entityField.isArray() && FieldFormat.STRING.equals(entityField.getFieldFormatId()))
                .collect(Collectors.toList());
        ScrollQuery scrollQuery = QueryUtils
                .scroll()
                .from(entityDescription)
                .where(query)
                .getScroll();
        List<EntityDTO> batchList = new ArrayList<>();
        int count = 0;
        while(scrollQuery.hasNext()) {
            EntityDTO entityDTO = scrollQuery.getNext();
            normalizeEntityFieldValues(entityFields, entityDTO);
            batchList.add(entityDTO);
            count++;
            // Flushes every 100 records, so at most 100 are held at once. With 250 matches, writes
            // happen at 100 and 200, and the call after the loop writes the last 50; when the
            // count is an exact multiple of 100, that final call gets an empty list.
            if (count % 100 == 0) {
                BatchWriteUtils.updateRecords(tableName, batchList);
                batchList = new ArrayList<>();
                log.info(count + " " + tableName + " records has been updated");
            }
        }
        // The scroll is closed before the leftover batch is written.
        scrollQuery.close();
        BatchWriteUtils.updateRecords(tableName, batchList);
        log.info("Update complete: " + count + " " + tableName + " records has been updated");        
    }
    
	/**
	 * Sets and writes the field only when a non-empty collapsed value comes back; a null or empty
	 * result leaves the record as it is.
	 */
	public static void updateFieldCollapsedValue(String fieldName, EntityDTO parentRecord) {
		String result = getFieldCollapsedValue(fieldName, parentRecord);
        if  (!CommonUtils.isEmpty(result)) {
        	parentRecord.set(fieldName, result);
        	BatchWriteUtils.updateRecords(parentRecord.getTableName(), Collections.singletonList(parentRecord));
        }
	}	
	
	/**
	 * Returns null when the field has no format or the query yields no record. The lookup query's
	 * variables are filled from the parent record before it becomes the where clause, and ordering
	 * is turned off because only an aggregate is selected.
	 */
	public static String getFieldCollapsedValue(String fieldName, EntityDTO parentRecord) {
        EntityField entityField = CacheManager.getInstance()
        		.getEntityDescription(parentRecord.getEntityTypeId())
        		.getEntityFieldOrThrowException(fieldName);
        FieldFormat fieldFormat = entityField.getFieldFormat();
        if (fieldFormat != null) {
        	String fieldFormatQuery = JavaInterpreter.resolveQueryVars(fieldFormat.getLookupQuery(),  parentRecord);
        	String lookupFieldDisplay = fieldFormat.getLookupFieldDisplay();
        	QueryBuilder queryBuilder = new QueryBuilder(fieldFormat.getLookupEntityDescription());
        	queryBuilder.andWhere(fieldFormatQuery);
        	queryBuilder.setSelectFields(lookupFieldDisplay);
        	queryBuilder.setIgnoreOrderBy(true);
        	// This is the column expression as it appears in the generated SQL, which is what the
        	// aggregate has to replace.
        	String normalizedFieldName = queryBuilder.normalizeQueryFieldNames(lookupFieldDisplay, true);
        	
        	// strip the surrounding "lower(" ... ")" wrapper
        	if (normalizedFieldName.contains("lower")) {
        		// For example "lower(name)" becomes "name": the six characters of "lower(" come
        		// off the front and the closing bracket comes off the end.
        		normalizedFieldName = normalizedFieldName.substring(6, normalizedFieldName.length() - 1);
        	}

            // Wraps the column in string_agg with "; " as separator, so rows holding a, b and c
            // produce "a; b; c".
            String fieldValueConcat = "string_agg(" + normalizedFieldName + ",'" + ";" + " " + "')";
            String sourceSqlQuery = queryBuilder.getQuery();
            // Only the first occurrence is replaced, which is the select list, turning the query
            // into a single-row aggregate.
            String concatSqlQuery = sourceSqlQuery.replaceFirst(normalizedFieldName, fieldValueConcat);
            queryBuilder.setSqlQuery(concatSqlQuery);
        	EntityDTO resultDTO = QueryUtils.selectSql(concatSqlQuery).getRecord();
        	if (resultDTO != null) {
        		// The aggregate is read back under the display field's name and cut to at most
        		// STRING_VAR_CHAR_DEFAULT_SIZE characters. The parent record is set and written
        		// here, before the value is returned.
        		String result = CommonUtils.substring(resultDTO.getAsString(lookupFieldDisplay),
        				0, Constants.STRING_VAR_CHAR_DEFAULT_SIZE);
        		parentRecord.set(fieldName,  result);
        		BatchWriteUtils.updateRecords(parentRecord.getTableName(), Collections.singletonList(parentRecord));
        		return result;
        	}
        }
        return null;
	}
	
	
}

/*
 * Builds and maintains the column layout of a list display: a map from field name to properties
 * label, order, width and hidden, which Jackson reads from and writes to JSON. A Display record
 * either supplies saved JSON in baseformdefinition or, when that is empty, gets columns generated
 * from the active, visible, non-virtual fields of its entity type, each given an equal percentage
 * width. Later calls add, remove, rename or lower-case columns, and refreshFields drops columns
 * whose fields no longer pass that same field query. entityTypeId is set only by the Display
 * constructor, so refreshing does nothing for instances built from JSON or from a map.
 */
package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.Produces;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс, описание списка, точнее столбцов для списков
 * конфигурация в JSON на входе
 * обращаться будем по именам
 */
@Produces("application/json")
public class DisplayListFormDescription implements FormDescriptionInterface {
    private static Log log = Log.getLogger(DisplayListFormDescription.class.getName());

    /**
     * Both limits are applied in getFieldWidth: any computed width of 10 percent or less is
     * written as 150px instead.
     */
    private static final Integer MIN_COL_WIDTH_PERCENT = 10;//мининмальная ширина колонки/столбца в процентах
    private static final Integer MIN_COL_WIDTH_PIXELS = 150;//мининмальная ширина колонки/столбца в пикселах

    /**
     * SQL condition shared by getFieldsQuery and refreshFields; it excludes audit and status
     * fields by name, so they never become columns.
     */
    public static final String BASE_CONDITION_LIST =
            "isActive=1 and isVisible=1 and isVirtual=0 and not fieldName in ('isActive', 'createdById', 'updatedById', 'createdTime', 'updatedTime')";

    @JsonProperty("title")
    private String title;//заголовок списка

    @JsonProperty("displaySearchForm")
    private Boolean displaySearchForm;//нужно ли показывать форму поиска

    /**
     * Keyed by field name; each value holds label, order, width and hidden as built by
     * getFieldProperties, or whatever the parsed JSON contained.
     */
    @JsonProperty("columns")
    private Map<String, Map<String, Object>> columns = new HashMap<String, Map<String, Object>>();

    private Integer displayId;

    /**
     * Set only from a Display record; refreshFields needs it to query the fields and returns early
     * while it is null.
     */
    private Integer entityTypeId;

    public DisplayListFormDescription() {
    }

    public DisplayListFormDescription(Map<String, Map<String, Object>> columns) {
        this.columns = columns;
    }

    public DisplayListFormDescription(String jsonString) {
        initByJsonString(jsonString);
    }

    public void initByJsonString(String jsonString) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Parses into a throwaway instance and copies only its columns, so title and
            // displaySearchForm from the JSON are not taken over by this object; any parse error
            // is rethrown as ServerException.
            DisplayListFormDescription lfd = mapper.readValue(jsonString, DisplayListFormDescription.class);
            this.columns = lfd.getColumns();
        } catch (Exception e) {
            throw new ServerException("Faield to parse json ", e);
        }
    }

    public DisplayListFormDescription(EntityDTO displaySettings) {
        if (displaySettings == null) {
            throw new IllegalArgumentException("displaySettings is NULL");
        }
        // Only records from the Display table are accepted, compared case-insensitively.
        if (!"Display".equalsIgnoreCase(displaySettings.getTableName())) {
            throw new IllegalArgumentException("object Display is not an entityType");
        }
        this.displayId = displaySettings.getKeyValue();
        // Must be set before getFieldsQuery is called below, since the query embeds it.
        this.entityTypeId = displaySettings.getAsInteger("entityTypeId");

        //Проверим, есть ли baseformdefinition
        if (!displaySettings.isFieldEmpty("baseformdefinition")) {
            initByJsonString(displaySettings.getAsString("baseformdefinition"));
        } else {//если нету JSON в БД
            List<EntityDTO> fieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                    .where(getFieldsQuery()).getRecordList();
            Double startWidth = 100d;//стартовая суммарная ширина
            fieldList = FormUtils.sortFieldListByFieldName(fieldList);//отсортирую по именам
            // Integer share of 100 percent, truncated: 7 fields give 100/7 = 14.28, so 14, written
            // as "14%"; 10 or more fields give 10 or less, which getFieldWidth turns into "150px".
            // With no fields the division yields Infinity, but the loop then adds nothing.
            Integer width = (int) (startWidth / fieldList.size());//считаю ширину одной колонки
        int i = 0;
        while (i < CommonUtils.size(fieldList)) {
            EntityDTO field = fieldList.get(i);
            String colName = field.getAsString("fieldName");
            // Pre-increment makes order 1-based and follows the name-sorted list, so the first
            // field gets order 1 and the i-th field order i.
            columns.put(colName, getFieldProperties(field, ++i, width));
        }

        }
    }

    
    /**
     * Starts at 100 and drops by 20 for each extra column, with a floor of 15: 1 column gives 100,
     * 3 give 60, and 5 or more give 15.
     */
    private static Double getDisplayNameWidth(Integer colCount) {
        Double dnW = 100d - 20d * (colCount - 1);
        if (dnW < 15d) {
            dnW = 15d;
        }
        return dnW;
    }
    
    private String getFieldsQuery() {
        return "entityTypeId=" + entityTypeId + " and " + BASE_CONDITION_LIST;
    }

    public Map<String, Map<String, Object>> getColumns() {
        return columns;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toJson() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Jackson writes the annotated fields and public getters; getColumnNames stays out
            // because of its @JsonIgnore.
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            throw new ServerException("Faield to generate json", e);
        }
    }

    @Override
    public void addField(EntityDTO eField) {
        //добавляем только если визибл и активное поле
        Boolean isVisible = CommonUtils.nullSub(eField.getAsBoolean("isVisible"), false);
        // Missing isVisible or isVirtual flags count as false, so a field without isVisible is
        // never added.
        Boolean isVirtual = CommonUtils.nullSub(eField.getAsBoolean("isVirtual"), false);

        if (eField.isActive() && isVisible && !isVirtual) {
            //ширина не задана, поэтому будет минимальная в пикселах
            columns.put(eField.getAsString("fieldName"), getFieldProperties(eField, columns.size() + 1, null));
        }
    }

    @Override
    public String toString() {
        return "ListFormDescription [columns=" + columns + "]";
    }
    
    private static String getFieldWidth(Integer width) {
        if (width == null || width <= MIN_COL_WIDTH_PERCENT) {
            return MIN_COL_WIDTH_PIXELS + "px";//в пикселах, если проценты не заданы или не больше 10%
        } else {
            return width + "%";//в процентах
        }
    }

    @Override
    public Boolean hasField(String fieldName) {
        return columns.containsKey(fieldName);
    }

    @Override
    public void removeField(EntityDTO eField) {
        if (eField != null) {
            removeField(eField.getAsString("fieldName"));
        } else {
            throw new IllegalArgumentException("eField is NULL");
        }
    }

    public void removeField(String fieldName) {
        columns.remove(fieldName);
    }

    @Override
    public void removeBrokenFields(List<EntityDTO> normalFields) {
        List<String> normalFieldNames = new ArrayList<String>();
        for (EntityDTO eField : normalFields) {
            normalFieldNames.add(eField.getAsString("fieldName"));
        }
        // Kept columns go into a LinkedHashMap in the current iteration order of columns, and the
        // new map replaces the old one only after the loop, so the map being iterated is never
        // modified.
        Map<String, Map<String, Object>> newColumns = new LinkedHashMap<String, Map<String, Object>>();
        Iterator<Entry<String, Map<String, Object>>> columnsIterator = columns.entrySet().iterator();
        while (columnsIterator.hasNext()) {
            Entry<String, Map<String, Object>> columnDefinition = columnsIterator.next();
            String fieldName = columnDefinition.getKey();
            // The match is exact and case-sensitive against the fieldName values; List.contains
            // scans the whole list for each column.
            if (!normalFieldNames.contains(fieldName)) {
                log.trace("Removing column '" + fieldName + "'. Cause: not found in normalFieldNames: " + normalFieldNames + ".");
                continue;//В нормальных полях не нашли
            }
            newColumns.put(columnDefinition.getKey(), columnDefinition.getValue());//Добавляем только нормальные поля
        }
        columns = newColumns;
    }

    /**
     * Заменяет в форме поле fromFieldName на toFieldName, параметры оставляет
     */
    public void replaceField(String fromFieldName, String toFieldName) {
        // The properties object is put under the new key before the old key is removed, so order
        // and width carry over unchanged.
        if (columns.containsKey(fromFieldName)) {
            Map<String, Object> colProperties = columns.get(fromFieldName);
            //Добавляю колонку
            columns.put(toFieldName, colProperties);
            //Удаляю из столбцов
            removeField(fromFieldName);
        }
    }

    @JsonIgnore
    public List<String> getColumnNames() {
        List<String> cNames = new ArrayList<String>();
        for (Entry<String, Map<String, Object>> colDef : columns.entrySet()) {
            Map<String, Object> fieldProps = colDef.getValue();
            // A missing or null hidden flag counts as visible, so columns from JSON without that
            // key are listed.
            Boolean isHiddenFlag = CastUtils.getBooleanValue(fieldProps.get("hidden"));
            if (!CommonUtils.nullSub(isHiddenFlag, false)) {
                cNames.add(colDef.getKey());
            }
        }
        return cNames;
    }

    @JsonIgnore
    private Map<String, Object> getFieldProperties(EntityDTO eField, Integer order, Integer colWidth) {
        Map<String, Object> colProperties;
        colProperties = new LinkedHashMap<String, Object>();
        colProperties.put("label", eField.getAsString("displayName"));
        colProperties.put("order", order);
        colProperties.put("width", getFieldWidth(colWidth));
        // New columns always start visible; order and width come from the caller.
        colProperties.put("hidden", false);
        return colProperties;
    }

    public void convertFieldNamesToLowerCase() {
        Map<String, Map<String, Object>> lowerFieldList =  new LinkedHashMap<String, Map<String, Object>>();
        for (Entry<String, Map<String, Object>> fieldEntry : columns.entrySet()) {
            // Keys that differ only in case collapse into one; the later entry's properties win,
            // while the position of the first one is kept.
            lowerFieldList.put(fieldEntry.getKey().toLowerCase(), fieldEntry.getValue());
        }
        columns = lowerFieldList;
    }

    @Override
    public void refreshFields(Integer displayId) {
        // displayId is only stored; the refresh itself filters by entityTypeId, not by the given
        // id.
        setDisplayId(displayId);
        refreshFields();
    }

    public void setDisplayId(Integer displayId) {
        this.displayId = displayId;
    }

    public void refreshFields() {
        if (entityTypeId == null) {
            return;//тип сущности неизвестен, не с чем сверять столбцы
        }
        List<EntityDTO> entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=" + entityTypeId + " and " + BASE_CONDITION_LIST).getRecordList();
        removeBrokenFields(entityFieldList);
    }
}

/*
 * Holds one field's aggregation settings: the aggregate function, the field name, an optional
 * mark, a flag for whether it comes from a mark, and whether to show an overall total. The public
 * constructor converts the function and field names to system case and turns null flags into
 * false.
 */
package ru.ip.server.presentation;

import ru.ip.server.database.sql.AggregateSqlFunction;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

/**
 * Агрегатные параметры поля
 *
 */
public class  DisplayFieldAggregation {
    public static final String MARK = "mark";
    public static final String IS_FROM_MARK = "is_from_mark";
    public static final String AGGREGATE_FUNCTION = "aggregateFunction";
    public static final String FIELD_NAME = "fieldName";

    public static final String SHOW_OVERALL_RESULT = "showoverallresult";

    private static final Log log = Log.getLogger(DisplayFieldAggregation.class.getName());

    /**
     * Имя агрегатной функции
     */
    private String function;

    private String mark;

    private Boolean isFromMark;

    /**
     * Имя поля таблицы
     */
    private String fieldName;

    /**
     * Показывать общий итог
     */
    private Boolean showOverallResult;

    /**
     * Leaves every field null, so the false defaults of the public constructor do not apply.
     */
    DisplayFieldAggregation() {
    }

    public DisplayFieldAggregation(String function, String fieldName, Boolean showOverallResult, String mark, Boolean isFromMark) {
        this.function = CommonUtils.toSystemCase(function);
        this.fieldName = CommonUtils.toSystemCase(fieldName);
        this.showOverallResult = CommonUtils.nullSub(showOverallResult, false);
        this.mark = mark;
        this.isFromMark = CommonUtils.nullSub(isFromMark, false);
    }

    public String getFunction() {
        // The stored name is mapped to its SQL function through AggregateSqlFunction on every
        // call, so the getter returns SQL text, not the stored name.
        return AggregateSqlFunction.fromString(function).getSqlFunction();
    }

    public String getMark() {
        return mark;
    }

    public Boolean getIsFromMark() {
        return isFromMark;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Boolean getShowOverallResult() {
        return showOverallResult;
    }

    @Override
    public String toString() {
        return "DisplayFieldAggregation{" +
                "function='" + function + '\'' +
                ", mark='" + mark + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", showOverallResult=" + showOverallResult +
                '}';
    }
}

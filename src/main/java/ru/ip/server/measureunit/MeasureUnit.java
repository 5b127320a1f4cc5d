/*
 * Loads one unit of measure by id from the r_unitofmeasure table and keeps its id, short name and
 * display name as read-only values.
 */
package ru.ip.server.measureunit;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class MeasureUnit {

    public static final String TABLE_NAME = "r_unitofmeasure";

    private Integer measureUnitId;
    private String shortName;
    private String displayName;
    
    /**
     * Queries the table at construction and throws IllegalArgumentException when no record has
     * this id, so an instance always holds loaded data.
     */
    public MeasureUnit(Integer measureUnitId) {
        EntityDTO record = QueryUtils.select().from(MeasureUnit.TABLE_NAME).whereId(measureUnitId).getRecord();
        if (CommonUtils.isEmpty(record)) {
            throw new IllegalArgumentException("Единица измерения с ID=" + measureUnitId + " не найдена");
        } else {
            setContents(record);
        }
    }

    private void setContents(EntityDTO record) {
        // The id is taken from the record's key value, not from the constructor argument.
        this.measureUnitId = record.getKeyValue();
        this.shortName = record.getAsString("shortName");
        this.displayName = record.getAsString("displayName");
    }

    public Integer getMeasureUnitId() {
        return measureUnitId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

/*
 * Adds the field names a stacked bar chart needs to the chart metadata: series, series color, x
 * value, y value and group number. They are read only in FULL mode; in any other mode they stay
 * null and no entity is attached.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

public class StakedBarChardDisplayMetadata extends ChartDisplayMetadata {

    private String seriesField;
    private String seriesColorField;
    private String xValueField;
    private String yValueField;
    private String groupNumberField;

    public StakedBarChardDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        if (metadataMode == DisplayMetadataMode.FULL) {
            this.seriesField = displayDescription.getSeriesField();
            this.seriesColorField = displayDescription.getSeriesColorField();
            this.xValueField = displayDescription.getXValueField();
            this.yValueField = displayDescription.getYValueField();
            this.groupNumberField = displayDescription.getGroupNumberField();

            // The series field is left out of this list while the other four are in it.
            // Arrays.asList keeps null entries and gives a fixed-size list, which goes with the
            // key field to the three-argument setEntity along with the cached entity description.
            List<String> fieldNames = Arrays.asList(seriesColorField, xValueField, yValueField, groupNumberField);
            setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId())
                    , displayDescription.getKeyField(), fieldNames);
        }
    }

    public String getSeriesField() {
        return seriesField;
    }

    public String getSeriesColorField() {
        return seriesColorField;
    }

    public String getxValueField() {
        return xValueField;
    }

    public String getyValueField() {
        return yValueField;
    }

    public String getGroupNumberField() {
        return groupNumberField;
    }
}

/*
 * Multi-plot chart metadata. In FULL mode the constructor copies the names of the series, x value,
 * y value, y axis, group number, graph type and series color fields and the search form
 * definition, then attaches the entity description. In SIMPLE mode all of these stay null.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

public class MultiplotDisplayMetadata extends DisplayMetadata {

    /**
     * Each holds a field name copied from the DisplayDescription, not a data value.
     */
    private String seriesField;
    private String xValueField;
    private String yValueField;
    private String yAxisField;
    private String groupNumberField;
    private String graphTypeField;
    private String searchFormDefinition;
    private String seriesColorField;

    public MultiplotDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        if (metadataMode == DisplayMetadataMode.FULL) {
            seriesField = displayDescription.getSeriesField();
            xValueField = displayDescription.getXValueField();
            yValueField = displayDescription.getYValueField();
            yAxisField = displayDescription.getYAxisField();
            groupNumberField = displayDescription.getGroupNumberField();
            graphTypeField = displayDescription.getGraphTypeField();
            searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
            seriesColorField = displayDescription.getSeriesColorField();
            // Only six of the names go to setEntity with the key field; seriesColorField and
            // searchFormDefinition are copied but not included. The list holds whatever the
            // getters returned, nulls included.
            List<String> fieldNames = Arrays.asList(
                    seriesField,
                    xValueField,
                    yValueField,
                    yAxisField,
                    groupNumberField,
                    graphTypeField);
            setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField(), fieldNames);
        }
    }

    public String getSeriesField() {
        return seriesField;
    }

    public String getxValueField() {
        return xValueField;
    }

    public String getyValueField() {
        return yValueField;
    }

    public String getyAxisField() {
        return yAxisField;
    }

    public String getGroupNumberField() {
        return groupNumberField;
    }

    public String getGraphTypeField() {
        return graphTypeField;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public String getSeriesColorField() {
        return seriesColorField;
    }
}

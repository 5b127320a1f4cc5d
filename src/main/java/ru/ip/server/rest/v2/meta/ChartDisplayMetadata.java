/*
 * Display metadata for chart views: the group-by field, the aggregate argument field and its
 * display label, a legend expansion flag, a colour map and a search form definition. The
 * constructor then attaches entity record metadata restricted to the aggregate and group-by
 * fields, using the field-list overload of setEntity.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;

public class ChartDisplayMetadata extends DisplayMetadata {

    private final String aggregateFunctionArgumentField;
    @Deprecated
    private String aggregateFunctionArgumentFieldLabel;
    private final String groupByField;
    private final String searchFormDefinition;
    private final Boolean isExpandedLegend;
    private final Map<String, String> displayColorRelationMap;

    public ChartDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);

        groupByField = displayDescription.getGroupByField();
        aggregateFunctionArgumentField = displayDescription.getAggregateFunctionArgumentField();
        searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
        isExpandedLegend = displayDescription.getExpandedLegend();
        displayColorRelationMap = displayDescription.getDisplayColorRelationMap();

        // The label is looked up only when both the argument field and the entity type id are set
        // and the entity description is found. An unknown field name leaves the label null.
        if(aggregateFunctionArgumentField != null && displayDescription.getEntityTypeId() != null){
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            if( entityDescription != null )
                this.aggregateFunctionArgumentFieldLabel = Optional.ofNullable(entityDescription.getEntityField(aggregateFunctionArgumentField)).
                        map(EntityField::getDisplayName).orElse(null);
        }

        // Arrays.asList keeps null elements, so this fixed-size list holds null for whichever of
        // the two fields is unset.
        final List<String> fieldNames = Arrays.asList(aggregateFunctionArgumentField, groupByField);

        // keyFieldName on the base may already hold the display's key field, and setEntity passes
        // it to emptySub ahead of the entity's own key field.
        setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()),
                displayDescription.getKeyField(),
                fieldNames);
    }

    public Map<String, String> getDisplayColorRelationMap() {
        return displayColorRelationMap;
    }

    public Boolean getIsExpandedLegend() {
        return isExpandedLegend;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public String getGroupByField() {
        return groupByField;
    }

    public String getAggregateFunctionArgumentField() {
        return aggregateFunctionArgumentField;
    }

    public String getAggregateFunctionArgumentFieldLabel() {
        return aggregateFunctionArgumentFieldLabel;
    }
}

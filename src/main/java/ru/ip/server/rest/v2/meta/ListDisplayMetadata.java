/*
 * List display metadata for API clients. The create-button labels and the default grouping state
 * are set in every mode. The ordering, grouping, search, pinned-column, detail display, selection
 * and aggregation settings and the entity description are set only in FULL mode. The order-by,
 * group-by and pinned-column values start as the display's system settings and can later be
 * replaced through their setters, which DisplayMetadataFactory.applyUserSettings calls on a cloned
 * instance with the user's own settings.
 */
package ru.ip.server.rest.v2.meta;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.rest.v2.request.GroupState;

public class ListDisplayMetadata extends DisplayMetadata {

    private String hierarchyField;
    private List<String> orderByFields;
    private List<String> groupByFields;
    private String searchFormDefinition;
    private String pinnedColumnDefinition;
    private Integer detailDisplayId;
    private String detailDisplayName;
    private Integer detailWizardId;
    private String detailDisplayIdField;
    private String selectionType;
    private String aggregateFunction;
    private String aggregateFunctionArgumentField;
    private List<DisplayFieldAggregation> fieldAggregations;
    private String createButtonLabel;
    private String createModalButtonLabel;
    /**
     * Starts as EXPANDED_ALL, so an instance made by the no-argument constructor still has a
     * grouping state.
     */
    private GroupState defaultGroupingState = GroupState.EXPANDED_ALL;

    /**
     * Package-private; leaves everything except defaultGroupingState null.
     */
    ListDisplayMetadata() {
    }

    public ListDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        createButtonLabel = displayDescription.getCreateButtonLabel();
        createModalButtonLabel = displayDescription.getCreateModalButtonLabel();
        // For example, a display marked default-collapsed gets COLLAPSED_ALL, and any other
        // display gets EXPANDED_ALL.
        defaultGroupingState = displayDescription.isDefaultCollapsed() ? GroupState.COLLAPSED_ALL : GroupState.EXPANDED_ALL;
        if (metadataMode == DisplayMetadataMode.FULL) {
            hierarchyField = displayDescription.getHierarchyField();
            orderByFields = displayDescription.getSystemOrderByFields();
            groupByFields = displayDescription.getSystemGroupByFields();
            searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
            pinnedColumnDefinition = displayDescription.getPinnedColumnDefinition();
            detailDisplayId = displayDescription.getDetailsDisplayId();
            // Stored as the selection type's name string, so the display's selection type must be
            // non-null here in FULL mode.
            selectionType = displayDescription.getSelectionType().getName();
            aggregateFunction = displayDescription.getAggregateFunction();
            aggregateFunctionArgumentField = displayDescription.getAggregateFunctionArgumentField();
            fieldAggregations = displayDescription.getFieldAggregations();
            detailWizardId = displayDescription.getDetailsWizardId();
            detailDisplayIdField = displayDescription.getDetailsDisplayIdField();
            // detailDisplayName stays null when there is no detail display id; otherwise it is the
            // view name of that display, read through CacheManager.
            if (detailDisplayId != null) {
                DisplayDescription detailsDisplayDescription = CacheManager.getInstance().getDisplayDescription(detailDisplayId);
                detailDisplayName = detailsDisplayDescription.getViewName();
            }
            // The entity is attached only when an entity type id exists.
            if (displayDescription.getEntityTypeId() != null)
                setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
        }
    }

    public String getHierarchyField() {
        return hierarchyField;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public String getPinnedColumnDefinition() {
        return pinnedColumnDefinition;
    }

    public Integer getDetailDisplayId() {
        return detailDisplayId;
    }

    public String getDetailDisplayName() {
        return detailDisplayName;
    }

    public Integer getDetailWizardId() {
        return detailWizardId;
    }

    public String getDetailDisplayIdField() {
        return detailDisplayIdField;
    }

    public List<String> getOrderByFields() {
        return orderByFields;
    }

    public String getSelectionType() {
        return selectionType;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public String getAggregateFunctionArgumentField() {
        return aggregateFunctionArgumentField;
    }

    public List<DisplayFieldAggregation> getFieldAggregations() {
        return fieldAggregations;
    }

    /**
     * Called by DisplayMetadataFactory.applyUserSettings with the user's order-by fields,
     * replacing the system list.
     */
    public void setOrderByFields(List<String> orderByFields) {
        this.orderByFields = orderByFields;
    }

    /**
     * Same override path as setOrderByFields, here for the user's group-by fields.
     */
    public void setGroupByFields(List<String> groupByFields) {
        this.groupByFields = groupByFields;
    }

    /**
     * Same override path, here for the user's pinned column definition.
     */
    public void setPinnedColumnDefinition(String pinnedColumnDefinition) {
        this.pinnedColumnDefinition = pinnedColumnDefinition;
    }

    public String getCreateButtonLabel() {
        return createButtonLabel;
    }

    public String getCreateModalButtonLabel() {
        return createModalButtonLabel;
    }

    public GroupState getDefaultGroupingState() {
        return defaultGroupingState;
    }
}

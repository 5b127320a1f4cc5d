package ru.ip.server.rest.v2.response;

import java.util.List;

/**
 * Order in which the groups of one grouping field are to be shown: the field and its group values
 * (as text) in that order.
 */
public class GroupsCustomOrder {

    private final String fieldName;
    /**
     * The list is stored as given, not copied, so later changes made by the caller show through.
     */
    private final List<String> values;

    public GroupsCustomOrder(String fieldName, List<String> values) {
        this.fieldName = fieldName;
        this.values = values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<String> getValues() {
        return values;
    }
}

/*
 * Describes how a display's list is grouped by a field and how the groups are ordered, built
 * either from given values or from an EntityDTO record.
 */
package ru.ip.server.presentation;

import java.util.List;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.model.CaseWhenOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class DisplayListGrouping {

    public enum OrderType {
        ALPHABETIC,
        VALUES
    }

    private final Integer displayId;
    private final String fieldName;
    private final OrderStatement orderStatement;


    public DisplayListGrouping(Integer displayId, String fieldName, OrderStatement orderStatement) {
        this.displayId = displayId;
        // Only the grouping field is converted to system case; the order field name is used as
        // given.
        this.fieldName = CommonUtils.toSystemCase(fieldName);
        this.orderStatement = orderStatement;
    }

    public DisplayListGrouping(EntityDTO entityDTO) {
        this.displayId = entityDTO.getAsInteger("displayId");
        this.fieldName = CommonUtils.toSystemCase(entityDTO.getAsString("fieldName"));

        String orderByField = entityDTO.getAsString("orderByField");
        // The orderDirection value is read as an OrderType name rather than as ascending or
        // descending.
        OrderType orderDirection = CommonUtils.searchEnumItemByName(OrderType.class, entityDTO.getAsString("orderDirection"));
        // Only VALUES gives an explicit order; ALPHABETIC, a null value or any unmatched name
        // falls back to a plain order on orderByField.
        if (OrderType.VALUES.equals(orderDirection)) {
            String valuesString = entityDTO.getAsString("orderByValues");
            // The stored string is split into a list, and the rows are ordered by the position of
            // the field's value in that list, compared as strings.
            List<String> values = CastUtils.getStringArray(valuesString);
            this.orderStatement = new CaseWhenOrder(orderByField, values, SystemDataType.STRING);
        } else {
            this.orderStatement = new SimpleOrder(orderByField);
        }
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public OrderStatement getOrderStatement() {
        return orderStatement;
    }

}

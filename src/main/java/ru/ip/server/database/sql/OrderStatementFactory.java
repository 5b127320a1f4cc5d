package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.database.sql.model.CaseWhenOrder;
import ru.ip.server.database.sql.model.CustomOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.utils.CommonUtils;

/**
 * Build order for paging query
 */
public class OrderStatementFactory {


    private OrderStatementFactory() {
    }

    /**
     * Parse all OrderStatement to single orderPart string
     *
     * @param orderStatementList list of orderStatement
     * @return one single orderPart string
     */
    public static String joinOrderStatements(List<OrderStatement> orderStatementList) {
        // Null or empty input gives null rather than an empty string, so callers must handle a
        // missing ORDER BY part.
        if (CommonUtils.isEmpty(orderStatementList)) {
            return null;
        }
        return orderStatementList.stream()
                .map(OrderStatement::toOrderPart).collect(Collectors.joining(", "));
    }

    /**
     * Split orderByQuery to order statement list
     *
     * @param orderByQuery sql order statement
     * @return List of orders objects
     */
    public static List<OrderStatement> parseOrderByToOrderStatements(String orderByQuery) {
        if (orderByQuery == null || orderByQuery.isEmpty()) {
            return new ArrayList<>();
        }
        // Splits only on the exact ", " separator, the one joinOrderStatements writes; a bare
        // comma leaves the items as one part.
        return Stream.of(orderByQuery.split(", "))
                .map(OrderStatementFactory::parseOrderByPart)
                .collect(Collectors.toList());
    }

    /**
     * Build ordersObjects from orderPart
     *
     * @param orderByPart part of the order statement
     * @return SimpleOrder or CustomOrder
     */
    public static OrderStatement parseOrderByPart(String orderByPart) {
        // Runs of spaces are collapsed so "name   desc" still splits into exactly two tokens.
        String normalizedPart = orderByPart.trim().replaceAll(" +", " ");
        String[] parts = normalizedPart.split(" ");
        if (parts.length == 1) {
            return new SimpleOrder(parts[0]);
        } else if (parts.length == 2) {
            return new SimpleOrder(parts[0], parts[1]);
        } else {
            return new CustomOrder(orderByPart);
        }
    }

    /**
     * Convert PagingOrder entity from request to OrderStatement object
     *
     * @param pagingOrder order object
     * @return orderStatement
     */
    public static OrderStatement fromPagingOrder(PagingOrder pagingOrder) {
        return new SimpleOrder(pagingOrder.getFieldName(), pagingOrder.getDirection());
    }

    /**
     * Change direction in simpleOrder
     * Change direction in caseWhenOrder by reverse getValues
     * ignore other order
     *
     * @param orderStatement current order
     * @param direction      asc or desc
     * @return new object if direction was change or current if ignore
     */
    public static OrderStatement setDirection(OrderStatement orderStatement, String direction) {
        if (orderStatement instanceof SimpleOrder) {
            SimpleOrder originalOrder = (SimpleOrder) orderStatement;
            return new SimpleOrder(originalOrder.getFieldName(), direction);
        } else if (orderStatement instanceof CaseWhenOrder) {
            // Only "desc" changes a CaseWhenOrder; any other direction returns the same instance
            // unchanged.
            boolean isDescOrder = "desc".equalsIgnoreCase(direction);
            if (!isDescOrder) {
                return orderStatement;
            }
            CaseWhenOrder caseWhenOrder = (CaseWhenOrder) orderStatement;
            // Copies before reversing so the original order's value list is left intact; for
            // example, [A, B, C] becomes [C, B, A].
            List<?> values = new ArrayList<>(caseWhenOrder.getValues());
            Collections.reverse(values);
            return new CaseWhenOrder(caseWhenOrder.getFieldName(), values, caseWhenOrder.getDataType(), isDescOrder);
        }
        // ignore it
        return orderStatement;
    }
}

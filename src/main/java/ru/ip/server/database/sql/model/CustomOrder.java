/*
 * Wraps a caller-written ORDER BY fragment that is emitted unchanged and has no single field name.
 */
package ru.ip.server.database.sql.model;

/**
 * Сортировка, заданная произвольной строкой
 */
public class CustomOrder extends OrderStatement {

    private final String orderString;

    public CustomOrder(String orderString) {
        this.orderString = orderString;
    }

    public String toOrderPart() {
        return orderString;
    }

    /**
     * Compares the raw strings ignoring case, so "Name DESC" matches "name desc" but not "name
     * desc" with two spaces.
     */
    public boolean equals(OrderStatement orderStatement) {
        if (!(orderStatement instanceof CustomOrder)) {
            return false;
        } else {
            return orderString.equalsIgnoreCase(orderStatement.toOrderPart());
        }
    }

	@Override
	public String getFieldName() {
		return null;
	}

}

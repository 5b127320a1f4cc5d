/*
 * One sort instruction, made of a field name and a direction string. It can be built with setters,
 * with the constructor, or parsed from text like "name desc" by the factory method.
 */
package ru.ip.server.rest.v2.request;

public class PagingOrder {
    private String fieldName;
    private String direction;

    public PagingOrder() {
    }

    public PagingOrder(String fieldName, String direction) {
        this.fieldName = fieldName;
        this.direction = direction;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getFieldName() {
        return fieldName;
    }
    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "PagingOrder [field=" + fieldName + ", direction=" + direction + "]";
    }

    /**
     * The parse trims the text, collapses runs of spaces and splits on a space. "  name   desc "
     * becomes ["name", "desc"]. "name" alone gets direction "asc", and "a b c" throws
     * IllegalArgumentException. An empty string splits to [""], giving field "" with "asc". Tabs
     * are not collapsed, and the direction text is not checked.
     */
    public static PagingOrder of(String orderString) {
        String normalizedOrderPart = orderString.trim().replaceAll(" +", " ");
        String[] orderParts = normalizedOrderPart.split(" ");
        if (orderParts.length == 2) {
            return new PagingOrder(orderParts[0], orderParts[1]);
        } else if (orderParts.length == 1) {
            return new PagingOrder(orderParts[0], "asc");
        } else {
            throw new IllegalArgumentException("Unable parse orderQueryPart="+orderString);
        }
    }

}

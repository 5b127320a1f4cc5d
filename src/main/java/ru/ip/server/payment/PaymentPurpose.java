/*
 * Names why a payment is made; each constant's text equals its own name and is stored in the
 * payment's payement_purpose field.
 */
package ru.ip.server.payment;

public enum PaymentPurpose {
    renew_subscription("renew_subscription"),
    user_adding("user_adding");

    private final String name;

    private PaymentPurpose(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Case-insensitive lookup by that text; null returns null, unknown text throws
     * IllegalArgumentException.
     */
    public static PaymentPurpose fromString(String text) {
        if (text != null) {
            for (PaymentPurpose item : PaymentPurpose.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No " + PaymentPurpose.class.getName() + " with text " + text + " found");
        }
        return null;
    }
}

/*
 * Lists payment error and prompt messages, each tied to a dotted message key that getName returns
 * and that the payment code uses as exception or result text.
 */
package ru.ip.server.payment;

public enum  PaymentMessage {
    FILL_WORKSPACE("payment.fillWorkspace"),
    FILL_WORKSPACE_AND_MONTHS("payment.fillWorkspaceAndMonths"),
    FILL_WORKSPACE_AND_USERS("payment.fillWorkspaceAndUsers"),
    WORKSPACE_NOT_FOUND("payment.workspaceNotFound"),
    CHECK_PERSONAL_ACCOUNT("payment.checkPersonalAccount"),
    WRONG_PAYER_FORMAT("payment.wrongPayerFormat"),
    WRONG_PAYER_ID("payment.wrongPayerId"),
    WRONG_PAYMENT_FORMAT("payment.wrongPaymentFormat"),
    WRONG_PAYMENT_ID("payment.wrongPaymentId"),
    WRONG_INVOICE_FORMAT("payment.wrongInvoice"),
    FILL_LEGAL_FIELDS("payment.fillLegalFields");

    private final String name;

    private PaymentMessage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the key, not the constant name, ignoring case: "payment.wronginvoice" gives
     * WRONG_INVOICE_FORMAT; null gives null and an unknown key throws IllegalArgumentException.
     */
    public static PaymentMessage fromString(String text) {
        if (text != null) {
            for (PaymentMessage item : PaymentMessage.values()) {
                // item.name here is the private key field, not Enum.name().
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No " + PaymentMessage.class.getName() + " with text " + text + " found");
        }
        return null;
    }
}

/*
 * Carries an invoice request. The payer details, description and purpose come from JSON, while
 * invoiceNumber and price are set afterwards through setters before generatePayload is called.
 * generatePayload reshapes these into the invoice body with one payer block, one item line and one
 * email contact. No token is computed here, because sendInvoice authenticates with a bearer
 * header.
 */
package ru.ip.server.payment.tinkoff;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.payment.PaymentPurpose;
import ru.ip.server.payment.PaymentUtils;
import ru.ip.server.payment.model.Payer;

public class SendTinkoffInvoicePayload {

    @JsonProperty(value = "payer", required = true)
    private Payer payer;

    @JsonProperty(value = "description", required = true)
    private String description;

    @JsonProperty(value = "purpose", required = true)
    private PaymentPurpose paymentPurpose;

    /**
     * months and users default to 0 when absent, since the fields are primitive; generatePayload
     * sends neither of them.
     */
    @JsonProperty("months")
    private int numberOfMonths;

    @JsonProperty("users")
    private int addedUserCount;

    /**
     * Not bound from JSON by annotation. Set it before generatePayload, or the invoice number goes
     * out null and the price goes out as 0.
     */
    private String invoiceNumber;
    private int price;

    public Payer getPayer() {
        return payer;
    }

    public String getDescription() {
        return description;
    }

    public PaymentPurpose getPaymentPurpose() {
        return paymentPurpose;
    }

    public int getNumberOfMonths() {
        return numberOfMonths;
    }

    public int getAddedUserCount() {
        return addedUserCount;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public int getPrice() {
        return price;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * Price is sent as is, without CURRENCY_MULTIPLIER, unlike the acquiring receipt. The top-level
     * accountNumber is our receiving account, the one whose bank statement is checked for the
     * payment; null inn or kpp are passed through as null.
     */
    public Map<String, Object> generatePayload() {
        // this.payer must be non-null, or the first getter call throws NullPointerException.
        Map<String, Object> payer = new HashMap<>();
        payer.put("name", this.payer.getDisplayname());
        payer.put("inn", this.payer.getInn());
        payer.put("kpp", this.payer.getKpp());

        Map<String, Object> item = new HashMap<>();
        item.put("name", description);
        item.put("price", price);
        item.put("unit", TinkoffIntegration.ITEM_UNIT);
        item.put("vat", TinkoffIntegration.VAT_RATE);
        // A single unit, so the invoice total equals price.
        item.put("amount", 1);

        Map<String, Object> payload = new HashMap<>();
        payload.put("invoiceNumber", invoiceNumber);
        payload.put("accountNumber", PaymentUtils.OUR_ACCOUNT_NUMBER);
        payload.put("payer", payer);
        payload.put("items", Collections.singletonList(item));
        payload.put("contacts", Collections.singletonList(Collections.singletonMap("email", this.payer.getEmail())));

        return payload;
    }
}

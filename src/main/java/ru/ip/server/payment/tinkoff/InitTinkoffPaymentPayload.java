/*
 * Carries the data for starting a payment and turns it into the signed Init request map. Fields
 * marked with JsonProperty come from the request body, while orderId and parentPaymentId are
 * filled through the constructor or setters. generatePayload loads the payer record, fills the
 * request fields, adds the receipt and computes the token last. paymentPurpose, additionalData and
 * parentPaymentId are kept on the object but are not put into that map.
 */
package ru.ip.server.payment.tinkoff;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.payment.PaymentMessage;
import ru.ip.server.payment.PaymentPurpose;
import ru.ip.server.utils.QueryUtils;

public class InitTinkoffPaymentPayload {

    @JsonProperty(value = "payerId", required = true)
    private int payerId;

    @JsonProperty(value = "amount", required = true)
    private int amount;

    @JsonProperty(value = "description", required = true)
    private String description;

    /**
     * The field is primitive, so a body without isRecurrent leaves it false and no Recurrent flag
     * is sent.
     */
    @JsonProperty("isRecurrent")
    private boolean isRecurrent;

    @JsonProperty("purpose")
    private PaymentPurpose paymentPurpose;

    @JsonProperty("additionalData")
    private Map<String, Object> additionalData;

    private String orderId;
    private int parentPaymentId;


    public InitTinkoffPaymentPayload() {
    }

    public InitTinkoffPaymentPayload(int payerId, String orderId, int amount, String description) {
        this.payerId = payerId;
        this.orderId = orderId;
        this.amount = amount;
        this.description = description;
    }

    public void setPayerId(int payerId) {
        this.payerId = payerId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRecurrent(boolean recurrent) {
        isRecurrent = recurrent;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setParentPaymentId(int parentPaymentId) {
        this.parentPaymentId = parentPaymentId;
    }

    public void setPaymentPurpose(PaymentPurpose paymentPurpose) {
        this.paymentPurpose = paymentPurpose;
    }

    public void setAdditionalData(Map<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    public int getPayerId() {
        return payerId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRecurrent() {
        return isRecurrent;
    }

    public int getParentPaymentId() {
        return parentPaymentId;
    }

    public PaymentPurpose getPaymentPurpose() {
        return paymentPurpose;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public Map<String, Object> generatePayload() {
        // An unknown payerId stops with the WRONG_PAYER_ID message before anything is built.
        EntityDTO payer = QueryUtils.getRecordById("payer", Integer.valueOf(payerId));
        if (payer == null) {
            throw new RuntimeException(PaymentMessage.WRONG_PAYER_ID.getName());
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("TerminalKey", TinkoffIntegration.TERMINAL_KEY);
        // Scaled with int arithmetic, so 99 becomes 9900; amounts above 21474836 overflow int.
        payload.put("Amount", amount * TinkoffIntegration.CURRENCY_MULTIPLIER);
        payload.put("OrderId", orderId);
        payload.put("Description", description);
        // The customer key is the payer record's short name, so two payers that share a short name
        // share one key.
        payload.put("CustomerKey", payer.getShortName());
        // Recurrent is added only when the flag is set, so it takes part in the token only for
        // recurrent payments.
        if (isRecurrent) {
            payload.put("Recurrent", "Y");
        }
        payload.put("Receipt", TinkoffIntegration.generateReceipt(payer, description, amount));
        // Computed after all other puts, because the token covers the map's contents at this
        // point, with Receipt excluded.
        payload.put("Token", TinkoffIntegration.generateToken(payload));
        return payload;
    }
}

/*
 * Builds the signed request map for cancelling a payment. It loads the payer record by payerId,
 * then puts in the terminal key, payment id, scaled amount and a receipt, and signs them last with
 * a token.
 */
package ru.ip.server.payment.tinkoff;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.payment.PaymentMessage;
import ru.ip.server.utils.QueryUtils;

/**
 * Request body for cancelling a payment; amount is in whole currency units and is scaled to
 * kopecks for the request and inside the receipt.
 */
public class CancelTinkoffPaymentPayload {

    @JsonProperty(value = "payerId", required = true)
    private int payerId;
    @JsonProperty(value = "paymentId", required = true)
    private int paymentId;
    @JsonProperty(value = "amount", required = true)
    private int amount;
    @JsonProperty(value = "description", required = true)
    private String description;


    public CancelTinkoffPaymentPayload() {
    }

    public CancelTinkoffPaymentPayload(int payerId, int paymentId, int amount, String description) {
        this.payerId = payerId;
        this.paymentId = paymentId;
        this.amount = amount;
        this.description = description;
    }

    public int getPayerId() {
        return payerId;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public int getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> generatePayload() {
        // The payer record is needed only for the receipt's email and phone; an unknown payerId
        // stops with the WRONG_PAYER_ID message before any map is built.
        EntityDTO payer = QueryUtils.getRecordById("payer", Integer.valueOf(payerId));
        if (payer == null) {
            throw new RuntimeException(PaymentMessage.WRONG_PAYER_ID.getName());
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("TerminalKey", TinkoffIntegration.TERMINAL_KEY);
        payload.put("PaymentId", paymentId);
        // Uses int arithmetic, so an amount of 150 becomes 15000.
        payload.put("Amount", amount * TinkoffIntegration.CURRENCY_MULTIPLIER);
        payload.put("Receipt", TinkoffIntegration.generateReceipt(payer, description, amount));
        // Must stay the last put: the token hashes the map as it stands now, minus Receipt, so any
        // key added afterwards would go unsigned.
        payload.put("Token", TinkoffIntegration.generateToken(payload));
        return payload;
    }
}

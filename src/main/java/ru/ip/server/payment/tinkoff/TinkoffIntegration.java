/*
 * Sends payment operations to two remote APIs and returns each JSON response as a map. Acquiring
 * operations build a parameter map, sign it with generateToken and post it through sendRequest,
 * which appends the operation name to the base address. Init and Cancel get their maps from the
 * payload classes, which call back into generateReceipt and generateToken. Invoice and
 * bank-statement calls go instead through the fluent HTTP client with a bearer header and no
 * token. All methods are static and share only constants and system settings.
 */
package ru.ip.server.payment.tinkoff;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.http.HttpPostRequest;

/**
 * Calls the acquiring API (token-signed) and the business Open API (bearer token), at the
 * addresses of the settings tinkoffApiUrl and tinkoffOpenApiUrl (by default API_URL and
 * OPEN_API_URL). Amounts reaching these methods are whole units; CURRENCY_MULTIPLIER turns them
 * into hundredths.
 */
public class TinkoffIntegration {

    private static final String API_URL = "https://securepay.tinkoff.ru/v2/";
    private static final String OPEN_API_URL = "https://business.tinkoff.ru/openapi/api/v1/";
    private static final String OPEN_API_TOKEN = "YOUR_OPEN_API_TOKEN";
    static final String TERMINAL_KEY = "YOUR_TERMINAL_KEY";
    /**
     * Never sent as a field; it enters only the hash, as the Password entry added in
     * generateToken.
     */
    private static final String TERMINAL_PASSWORD = "YOUR_TERMINAL_PASSWORD";
    private static final String PAYMENT_OBJECT = "payment";
    private static final String TAX_SYSTEM = "osn";
    static final String VAT_RATE = "None";
    static final String ITEM_UNIT = "Шт";
    /**
     * Turns whole units into hundredths by int multiplication, so 150 becomes 15000.
     */
    static final int CURRENCY_MULTIPLIER = 100;

    public static Map<String, Object> initPayment(InitTinkoffPaymentPayload payload) throws Exception {
        return sendRequest("Init", payload.generatePayload());
    }

    public static Map<String, Object> cancelPayment(CancelTinkoffPaymentPayload payload) throws Exception {
        return sendRequest("Cancel", payload.generatePayload());
    }

    public static Map<String, Object> chargePayment(String paymentId, String rebillId, int payerId) throws Exception {
        // Takes the first email found for the payer; a payer id with no row makes get(0) throw
        // IndexOutOfBoundsException.
        String payerEmail = (String) QueryUtils.select("email")
                .from("payer")
                .whereId(payerId)
                .getStringList()
                .get(0);
        Map<String, Object> payload = new HashMap<>();
        payload.put("TerminalKey", TERMINAL_KEY);
        payload.put("PaymentId", paymentId);
        payload.put("RebillId", rebillId);
        // This Boolean enters the token as the text true.
        payload.put("SendEmail", true);
        payload.put("InfoEmail", payerEmail);
        // Signed after every other key is set, so that the hash covers all of them.
        payload.put("Token", TinkoffIntegration.generateToken(payload));
        return sendRequest("Charge", payload);
    }

    public static Map<String, Object> getStateOfPayment(String paymentId) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("TerminalKey", TERMINAL_KEY);
        payload.put("PaymentId", paymentId);
        payload.put("Token", TinkoffIntegration.generateToken(payload));
        return sendRequest("GetState", payload);
    }

    public static Map<String, Object> resendNotififcations() throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("TerminalKey", TERMINAL_KEY);
        // Here the token covers only TerminalKey and Password.
        payload.put("Token", TinkoffIntegration.generateToken(payload));
        return sendRequest("Resend", payload);
    }

    public static Map<String, Object> sendInvoice(SendTinkoffInvoicePayload payload) throws Exception {
        HttpResponse response = Request.Post(openApiUrl() + "invoice/send")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + OPEN_API_TOKEN)
                .body(new StringEntity(JSONUtils.toJsonString(payload.generatePayload()), StandardCharsets.UTF_8))
                .execute()
                .returnResponse();
        // The HTTP status is not examined, so whatever body comes back is parsed as JSON into the
        // map.
        return JSONUtils.json2Map(EntityUtils.toString(response.getEntity()));
    }

    public static Map<String, Object> getBankStatement(String accountNumber, Date beginDate, Date endDate) throws Exception {
        // %tF formats each Date as year-month-day in the default time zone; accountNumber is
        // inserted exactly as given.
        String uri = String.format("%sbank-statement?accountNumber=%s&from=%tF&till=%tF", openApiUrl(), accountNumber, beginDate, endDate);
        HttpResponse response = Request.Get(uri)
                .addHeader("Authorization", "Bearer " + OPEN_API_TOKEN)
                .execute()
                .returnResponse();
        return JSONUtils.json2Map(EntityUtils.toString(response.getEntity()));
    }

    static Map<String, Object> generateReceipt(EntityDTO payer, String description, int amount) {
        Map<String, Object> item = new HashMap<>();
        item.put("Name", description);
        item.put("Quantity", 1);
        // Quantity is 1, so Price and Amount are equal; both are in hundredths, so 150 becomes
        // 15000.
        item.put("Price", amount * CURRENCY_MULTIPLIER);
        item.put("Amount", amount * CURRENCY_MULTIPLIER);
        item.put("PaymentObject", PAYMENT_OBJECT);
        // Lower-cases VAT_RATE, so the receipt carries none while the invoice item carries the
        // constant unchanged.
        item.put("Tax", VAT_RATE.toLowerCase());

        Map<String, Object> receipt = new HashMap<>();
        receipt.put("Email", payer.getAsString("email"));
        receipt.put("Phone", payer.getAsString("phone"));
        receipt.put("Taxation", TAX_SYSTEM);
        receipt.put("Items", Collections.singletonList(item));
        return receipt;
    }

    static String generateToken(Map<String, Object> payload) {
        // Works on a copy, so the caller's map never gets a Password entry and the keys removed
        // here stay in the request.
        Map<String, Object> newPayload = new HashMap<>(payload);
        newPayload.remove("Shops");
        newPayload.remove("Receipt");
        newPayload.remove("DATA");
        newPayload.put("Password", TERMINAL_PASSWORD);
        // TreeMap orders keys by String.compareTo, which is case-sensitive. For example,
        // TerminalKey K, PaymentId 7 and Password P sort as Password, PaymentId, TerminalKey,
        // which gives the string P7K; its SHA-256 lowercase hex is the token.
        SortedMap<String, Object> sortedPayload = new TreeMap<>(newPayload);
        String concatenation = sortedPayload.values()
                .stream()
                .map(Object::toString)
                .collect(Collectors.joining());
        return DigestUtils.sha256Hex(concatenation);
    }

    private static String openApiUrl() {
        return CommonUtils.emptySub(SystemProperties.getProperty("tinkoffOpenApiUrl"), OPEN_API_URL);
    }

    private static Map<String, Object> sendRequest(String method, Map<String, Object> payload) throws Exception {
        // The operation name is appended directly, so the base address must end with a slash; for
        // example, Init gives the base address followed by Init.
        HttpPostRequest request = new HttpPostRequest(CommonUtils.emptySub(SystemProperties.getProperty("tinkoffApiUrl"), API_URL) + method);
        request.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        request.setPayload(payload);
        return JSONUtils.json2Map(request.execute());
    }
}

/*
 * STAND-IN for the bank's billing services that payment/tinkoff/TinkoffIntegration calls: the acquiring API (setting
 * tinkoffApiUrl, default https://securepay.tinkoff.ru/v2/; point it at <url>/v2/) with its methods Init, GetState,
 * Charge, Cancel and Resend, and the business Open API (setting tinkoffOpenApiUrl, default
 * https://business.tinkoff.ru/openapi/api/v1/; point it at <url>/openapi/api/v1/) with invoice/send and
 * bank-statement. It keeps the payments and invoices it is sent and leaves every one of them unpaid: Init answers a
 * NEW payment with its payment page, Charge rejects, an invoice gets its PDF address and no bank operation. Only the
 * caller of pay(...) (a test) sets one paid: the payment is CONFIRMED and notified, as the bank notifies, by a POST to
 * the notification address given (the server's /json/payment/notification), an invoice gets its incoming operation.
 * Run alone: java -cp target/ROOT/WEB-INF/classes:target/ROOT/WEB-INF/lib/* standin.TinkoffApi [port]
 */
package standin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;

public class TinkoffApi extends HttpStandIn {

    private final String notificationUrl;

    private final AtomicInteger paymentIds = new AtomicInteger(1000);

    private final Map<String, Map<String, Object>> payments = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> invoices = new ConcurrentHashMap<>();

    /** notificationUrl: where a paid payment is notified (null: nowhere). */
    public TinkoffApi(int port, String notificationUrl) throws IOException {
        super(port);
        this.notificationUrl = notificationUrl;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new TinkoffApi(port(args), null).url());
    }

    /** The payments made so far by their PaymentId: OrderId, Amount, Status. */
    public Map<String, Map<String, Object>> payments() {
        return payments;
    }

    /** The invoices sent so far by their invoiceNumber: the invoice as sent, with its invoiceId and pdfUrl. */
    public Map<String, Map<String, Object>> invoices() {
        return invoices;
    }

    /** Sets the payment paid (CONFIRMED) and notifies it. */
    public void pay(String paymentId) throws IOException, InterruptedException {
        Map<String, Object> payment = payments.get(paymentId);
        payment.put("Status", "CONFIRMED");
        if (Boolean.TRUE.equals(payment.get("Recurrent"))) {
            payment.put("RebillId", String.valueOf(System.nanoTime()));
        }
        if (notificationUrl != null) {
            // Unlike the bank's notification, this one carries no Token, and its answer is
            // discarded. The bank repeats a notification until it is answered OK; this stub sends
            // it once.
            Map<String, Object> notification = new LinkedHashMap<>(payment);
            notification.remove("Recurrent");
            notification.put("Success", true);
            notification.put("ErrorCode", "0");
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(notificationUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(notification))).build(),
                    HttpResponse.BodyHandlers.discarding());
        }
    }

    /** Sets the invoice paid: its payer's transfer is an operation of the bank statements from today on. */
    public void payInvoice(String invoiceNumber) {
        invoices.get(invoiceNumber).put("paidOn", LocalDate.now().toString());
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith("/invoice/send") && "POST".equals(exchange.getRequestMethod())) {
            sendInvoice(exchange);
        } else if (path.endsWith("/bank-statement") && "GET".equals(exchange.getRequestMethod())) {
            bankStatement(exchange);
        } else if (path.startsWith("/v2/") && "POST".equals(exchange.getRequestMethod())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> request = JSON.readValue(body(exchange), Map.class);
            answerJson(exchange, 200, acquiring(method, request));
        } else {
            answerJson(exchange, 404, Map.of("Success", false, "ErrorCode", "404", "Message", "Unknown method " + path));
        }
    }

    /**
     * The bank checks the Token signature that every acquiring request carries and refuses a wrong
     * one. This stub reads no Token, so any request is accepted.
     */
    private Map<String, Object> acquiring(String method, Map<String, Object> request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("TerminalKey", request.get("TerminalKey"));
        if ("Init".equals(method)) {
            if (request.get("Amount") == null || request.get("OrderId") == null) {
                return error(answer, "9", "Не указаны Amount или OrderId");
            }
            String paymentId = String.valueOf(paymentIds.incrementAndGet());
            Map<String, Object> payment = new LinkedHashMap<>();
            payment.put("TerminalKey", request.get("TerminalKey"));
            payment.put("OrderId", String.valueOf(request.get("OrderId")));
            payment.put("PaymentId", paymentId);
            payment.put("Amount", request.get("Amount"));
            payment.put("Status", "NEW");
            payment.put("Recurrent", "Y".equals(request.get("Recurrent")));
            payments.put(paymentId, payment);
            answer.putAll(payment);
            answer.remove("Recurrent");
            answer.put("Success", true);
            answer.put("ErrorCode", "0");
            answer.put("PaymentURL", url() + "/pay/" + paymentId);
            return answer;
        }
        if ("Resend".equals(method)) {
            answer.put("Success", true);
            answer.put("ErrorCode", "0");
            answer.put("Count", 0);
            return answer;
        }
        Map<String, Object> payment = payments.get(String.valueOf(request.get("PaymentId")));
        if (payment == null || !List.of("GetState", "Charge", "Cancel").contains(method)) {
            return error(answer, "7", payment == null ? "Платеж не найден" : "Неизвестный метод " + method);
        }
        if ("Charge".equals(method)) {
            // A repeated charge of a recurrent payment: it is not paid here.
            payment.put("Status", "REJECTED");
            answer.putAll(payment);
            answer.remove("Recurrent");
            return error(answer, "1051", "Недостаточно средств");
        }
        if ("Cancel".equals(method)) {
            payment.put("Status", "CANCELED");
        }
        answer.putAll(payment);
        answer.remove("Recurrent");
        answer.put("Success", true);
        answer.put("ErrorCode", "0");
        return answer;
    }

    private static Map<String, Object> error(Map<String, Object> answer, String code, String message) {
        answer.put("Success", false);
        answer.put("ErrorCode", code);
        answer.put("Message", message);
        return answer;
    }

    private void sendInvoice(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        @SuppressWarnings("unchecked")
        Map<String, Object> invoice = JSON.readValue(body(exchange), Map.class);
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            answerJson(exchange, 401, Map.of("errorMessage", "Unauthorized"));
            return;
        }
        if (invoice.get("invoiceNumber") == null || invoice.get("items") == null) {
            answerJson(exchange, 422, Map.of("errorMessage", "invoiceNumber and items are required"));
            return;
        }
        String invoiceId = UUID.randomUUID().toString();
        invoice.put("invoiceId", invoiceId);
        invoice.put("pdfUrl", url() + "/invoice/" + invoiceId + ".pdf");
        invoices.put(String.valueOf(invoice.get("invoiceNumber")), invoice);
        answerJson(exchange, 200, Map.of("pdfUrl", invoice.get("pdfUrl"), "invoiceId", invoiceId));
    }

    @SuppressWarnings("unchecked")
    private void bankStatement(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        List<Map<String, Object>> operations = new ArrayList<>();
        for (Map<String, Object> invoice : invoices.values()) {
            Object paidOn = invoice.get("paidOn");
            if (paidOn == null || paidOn.toString().compareTo(query.getOrDefault("from", "")) < 0
                    || paidOn.toString().compareTo(query.getOrDefault("till", "9999")) > 0) {
                continue;
            }
            Map<String, Object> item = ((List<Map<String, Object>>) invoice.get("items")).get(0);
            Map<String, Object> operation = new LinkedHashMap<>();
            operation.put("date", paidOn);
            operation.put("amount", item.get("price"));
            operation.put("payerInn", ((Map<String, Object>) invoice.get("payer")).get("inn"));
            operation.put("recipientAccount", query.get("accountNumber"));
            operation.put("paymentPurpose", "Оплата по счету № " + invoice.get("invoiceNumber"));
            operations.add(operation);
        }
        answerJson(exchange, 200, Map.of("accountNumber", String.valueOf(query.get("accountNumber")), "operation", operations));
    }
}

package ru.ip.server.payment;

import static org.junit.Assert.assertEquals;
import static ru.ip.server.security.TestServer.value;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.Map;
import java.util.Properties;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;
import standin.TinkoffApi;

/**
 * The billing of a workspace's subscription (/json/payment, no token) against the bank's stand-in, which leaves every
 * payment unpaid until the test pays one; the bank then notifies the server over HTTP.
 */
public class BillingTest {

    private static TinkoffApi bank;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        bank = new TinkoffApi(0, "http://127.0.0.1:" + port + "/json/payment/notification");
        Properties settings = new Properties();
        settings.setProperty("tinkoffApiUrl", bank.url() + "/v2/");
        settings.setProperty("tinkoffOpenApiUrl", bank.url() + "/openapi/api/v1/");
        TestServer.start("ipserver_billing", settings);
        // Real HTTP serving is needed for the bank's notifications; the test's own calls go
        // through in-process mock requests.
        TestServer.serve(port);
    }

    @AfterClass
    public static void stop() {
        bank.stop();
    }

    /**
     * Sends a request with no session and joins the status and the body into one string, so a
     * single assertEquals checks both.
     */
    static String call(String method, String path, String body) throws Exception {
        MockHttpResponse response = TestServer.request(method, path, null, body);
        return response.getStatus() + " " + response.getContentAsString();
    }

    @Test
    public void amountsComputedPaymentAndInvoiceLeftUnpaidUntilPaid() throws Exception {
        // 4 users at 500 a month each, paid up to two months from today.
        Object workspace = TestServer.object(TestServer.post("/json/v2/xapi/entity/workspace/create", "{\"shortName\":\"shop\","
                + "\"displayName\":\"Shop\",\"isActive\":1,\"deploymentStatus\":\"AVAILABLE\",\"price\":500,\"user_count\":4,"
                + "\"subscription_end_date\":\"" + LocalDate.now().plusMonths(2) + "T00:00:00\"}")).get("workspaceid");
        // 6000 is 4 users × 500 × 3 months. A month count of 0 is refused with 400 below.
        assertEquals("200 {\"result\":6000}", call("GET", "/json/payment/amount_on_subscription_renew?workspace=" + workspace + "&months=3", null));
        assertEquals("400 {\"error\":\"Укажите рабочее пространство и число месяцев\"}",
                call("GET", "/json/payment/amount_on_subscription_renew?workspace=" + workspace + "&months=0", null));
        assertEquals("400 {\"error\":\"Рабочее пространство 999 не найдено\"}",
                call("GET", "/json/payment/amount_on_subscription_renew?workspace=999&months=1", null));
        // 2000 fits 2 added users × 500 over the two months the workspace is still paid for.
        assertEquals("200 {\"result\":2000}", call("GET", "/json/payment/amount_on_user_added?workspace=" + workspace + "&users=2", null));

        // No payer is registered yet, so last_payer answers 204.
        assertEquals("204 {}", call("GET", "/json/payment/last_payer?workspace=" + workspace, null));
        String anna = "{\"workspaceId\":" + workspace + ",\"payerType\":\"individual\",\"displayName\":\"Anna\",\"eMail\":\"anna@example.org\"}";
        assertEquals("200 {\"id\":1}", call("POST", "/json/payment/payer", anna));
        // Posting the same payer again returns the same id 1 instead of adding a second payer.
        assertEquals("200 {\"id\":1}", call("POST", "/json/payment/payer", anna));
        assertEquals("400 {\"error\":\"Укажите ИНН и КПП юридического лица\"}", call("POST", "/json/payment/payer",
                "{\"workspaceId\":" + workspace + ",\"payerType\":\"legal\",\"displayName\":\"Shop LLC\",\"eMail\":\"shop@example.org\"}"));

        // A card payment, recurrent: the bank answers its payment page and leaves it NEW.
        Map<String, Object> init = TestServer.object(TestServer.request("POST", "/json/payment/init", null, "{\"payerId\":1,"
                + "\"amount\":6000,\"description\":\"3 months\",\"isRecurrent\":true,\"purpose\":\"renew_subscription\","
                + "\"additionalData\":{\"month_count\":3}}"));
        // The init answer carries only the payment page URL, so the bank's payment id is read from
        // the payment row, found by its amount.
        String paymentId = (String) value("SELECT tinkoff_payment_id FROM system.ippayment WHERE payment_amount = 6000");
        assertEquals(Map.of("url", bank.url() + "/pay/" + paymentId), init);
        assertEquals("new:NEW:3", value("SELECT status || ':' || tinkoff_status || ':' || month_count FROM system.ippayment"
                + " WHERE tinkoff_payment_id = ?", paymentId));
        assertEquals(600000, bank.payments().get(paymentId).get("Amount"));
        assertEquals("anna@example.org", TestServer.object(TestServer.request("GET", "/json/payment/last_payer?workspace="
                + workspace, null, null)).get("email"));

        // An invoice for two more users, from a payer who gives his bank details: it is made out to our receiving account
        // (the one whose statement is read for the payment), its PDF is mailed to the payer, and it stays unpaid.
        Map<String, Object> invoice = TestServer.object(TestServer.request("POST", "/json/payment/send_invoice", null,
                "{\"payer\":{\"workspaceId\":" + workspace + ",\"payerType\":\"legal\",\"displayName\":\"Shop LLC\",\"eMail\":"
                        + "\"shop@example.org\",\"inn\":\"7700000001\",\"kpp\":\"770001001\",\"bic\":\"044525974\","
                        + "\"accountNumber\":\"40702810000000000777\"},\"description\":\"Two more users\","
                        + "\"purpose\":\"user_adding\",\"users\":2}"));
        // The invoice is made out to this account, not to the account number the payer sent in his
        // details.
        assertEquals("40702810900000000001", bank.invoices().values().iterator().next().get("accountNumber"));
        // These queries have no workspace filter. They rely on this class having a single test, so
        // its database holds only this invoice and this one mail.
        assertEquals("processing:2000:" + invoice.get("url"), value("SELECT status || ':' || payment_amount || ':'"
                + " || tinkoff_invoice_url FROM system.ippayment WHERE tinkoff_invoice_id IS NOT NULL"));
        assertEquals("shop@example.org:Two more users:" + invoice.get("url"), value("SELECT to_addresses || ':' || subject"
                + " || ':' || body FROM system.ipemailout"));
        assertEquals("200 {\"message\":\"OK\"}", call("POST", "/json/payment/check_subscription_change",
                "{\"workspaceId\":" + workspace + ",\"newUserCount\":6,\"newPlan\":\"ITSM_SAAS_ADVANCED\"}"));
        assertEquals("400 {\"message\":\"Illegal newUserCount value: 0\"}", call("POST", "/json/payment/check_subscription_change",
                "{\"workspaceId\":" + workspace + ",\"newUserCount\":0,\"newPlan\":\"ITSM_SAAS_ADVANCED\"}"));

        // Paid by the test's own call: the bank's notification accepts the payment and makes it the parent of the
        // workspace's auto payments; the subscription itself is not extended by it.
        bank.pay(paymentId);
        // After the notification, the row moves from new:NEW to accepted:CONFIRMED.
        assertEquals("accepted:CONFIRMED", value("SELECT status || ':' || tinkoff_status FROM system.ippayment"
                + " WHERE tinkoff_payment_id = ?", paymentId));
        // The end date still equals the one the workspace was created with, so the accepted
        // payment did not extend the subscription.
        assertEquals("1:1:" + LocalDate.now().plusMonths(2) + " 00:00:00", value("SELECT auto_payment_enabled || ':'"
                + " || auto_payment_parent || ':' || subscription_end_date FROM system.ipworkspace WHERE workspace_id = ?", workspace));
        // Turning auto payments off is checked on the workspace row, where the flag drops from 1
        // to 0.
        assertEquals("200 {\"result\":\"done\"}", call("POST", "/json/payment/deactivate_auto_payment?workspace=" + workspace, null));
        assertEquals(0, value("SELECT auto_payment_enabled FROM system.ipworkspace WHERE workspace_id = ?", workspace));
    }
}

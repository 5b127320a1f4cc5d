package ru.ip.server.integration.workspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.insert;
import static ru.ip.server.security.TestServer.value;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.messenger.TelegramBotApiStandIn;
import ru.ip.server.logic.system.WorkspaceIntegrationSystemLogic;
import ru.ip.server.security.TestServer;
import ru.ip.server.utils.AESUtils;
import ru.ip.server.utils.NotificationUtils;

/**
 * The workspace integrations of workspace 1 (sys_workspace_integration rows), each run by its daemon
 * (workspace_sending_emails, workspace_receiving_emails, workspace_telegram_bot) against GreenMail and the Telegram
 * Bot API stand-in.
 */
public class WorkspaceIntegrationTest {

    /**
     * The ports are dynamic, so the integration rows take their port from GreenMail at run time.
     */
    private static final GreenMail GREEN_MAIL = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[]{
            ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort()});

    private static TelegramBotApiStandIn telegram;

    @BeforeClass
    public static void start() throws Exception {
        GREEN_MAIL.start();
        // The desk/secret login is the one the EMAIL_IN row in workspaceInboxIsReadIntoEmailIn
        // uses.
        GREEN_MAIL.setUser("desk@example.com", "desk", "secret").deliver(new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(("From: client@example.org\r\nTo: desk@example.com\r\nSubject: Printer\r\n"
                        + "Content-Type: text/plain; charset=utf-8\r\n\r\nThe printer is down.\r\n").getBytes(StandardCharsets.UTF_8))));
        telegram = new TelegramBotApiStandIn(0);
        Properties settings = new Properties();
        settings.setProperty("enableSendingEmails", "true");
        settings.setProperty("enableReceivingEmails", "true");
        settings.setProperty("telegramApiUrl", telegram.getUrl());
        settings.setProperty("clusterNodeLocalAddress", "127.0.0.1:8118");
        TestServer.start("ipserver_workspaceintegration", settings);
        for (String daemon : new String[]{"workspace_sending_emails", "workspace_receiving_emails", "workspace_telegram_bot"}) {
            // The shortName "test_" plus the daemon name is the name the start URLs in the tests
            // use.
            insert("deamonInfo", "deamonName", daemon, "shortName", "test_" + daemon, "wakeupInterval", 1,
                    "isActive", true, "workspaceId", 1);
        }
    }

    @AfterClass
    public static void stop() {
        GREEN_MAIL.stop();
        telegram.stop();
    }

    @Test
    public void workspaceMailIsSentSignedWithTheDomainKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // getEncoded on an RSA private key gives its PKCS#8 bytes, stored in Base64 as the row's
        // DKIM key.
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        // No SMTP login. The pairs after the key set the domain and selector that the signature
        // checked below must name.
        secretRow("desk-smtp", "EMAIL_OUT", "smtp", GREEN_MAIL.getSmtp().getPort(), false, "desk@example.com",
                "dkimRsaKey", key, "dkimDomain", "example.com", "dkimSelector", "desk2026");
        // The sending daemon is started only once this row exists.
        TestServer.get("/json/cluster/local/daemons/start/test_workspace_sending_emails");
        TestServer.inSystemContext(() -> {
            NotificationUtils.sendEmail("client@example.org", null, "Ticket 7", "<p>Done</p>");
            return null;
        });

        waitFor(() -> GREEN_MAIL.getReceivedMessagesForDomain("client@example.org").length == 1);
        MimeMessage sent = GREEN_MAIL.getReceivedMessagesForDomain("client@example.org")[0];
        assertEquals("desk@example.com", sent.getFrom()[0].toString());
        String signature = sent.getHeader("DKIM-Signature", null).replaceAll("\\s", "");
        assertTrue(signature, signature.contains("d=example.com;") && signature.contains("s=desk2026;"));
        // The ipemailout row reaches SENT separately from the delivery, so it is waited for as
        // well.
        waitFor(() -> "SENT".equals(value("select sent_status from system.ipemailout where subject = 'Ticket 7'")));
    }

    @Test
    public void workspaceInboxIsReadIntoEmailIn() throws Exception {
        // A login with user desk and the mailbox password, stored as the encrypted accessToken.
        secretRow("desk-imap", "EMAIL_IN", "imap", GREEN_MAIL.getImap().getPort(), true, "desk", "accessToken", "secret");
        TestServer.get("/json/cluster/local/daemons/start/test_workspace_receiving_emails");

        waitFor(() -> value("select body from system.ipemailin where subject = 'Printer'") != null);
        assertEquals("The printer is down.", value("select body from system.ipemailin where subject = 'Printer'"));
        // Mails are read from the INBOX folder and the row records which folder it came from.
        assertEquals("INBOX", value("select inbox_folder_name from system.ipemailin where subject = 'Printer'"));

        // Saved as a form saves it (inactive: no connection tried), its password is stored encrypted with the save's salt.
        Integer saved = insert("sys_workspace_integration", "shortName", "desk-saved-inbox", "integrationType", "EMAIL_IN",
                "isActive", false, "workspaceId", 1, "accessToken", "secret").getId();
        String stored = (String) value("select access_token from system.ipworkspaceintegration where workspaceintegration_id = ?", saved);
        // Unlike secretRow, a save through insert encrypts with
        // WorkspaceIntegrationSystemLogic.SALT, with the shortName as the key input and the IV
        // source.
        assertEquals("secret", AESUtils.decrypt(stored, "desk-saved-inbox", WorkspaceIntegrationSystemLogic.SALT, AESUtils.getIV("desk-saved-inbox")));
    }

    @Test
    public void telegramMessageBecomesAnInteractionAndIsAnswered() throws Exception {
        // Saved as a form saves it: its connection is tried (getMe) first.
        insert("sys_workspace_integration", "integrationType", "TELEGRAM", "isActive", true, "workspaceId", 1);
        TestServer.get("/json/cluster/local/daemons/start/test_workspace_telegram_bot");
        // The same chat is reused for later messages, so they come from one user.
        JSONObject chat = new JSONObject().put("id", 555).put("username", "ivan").put("first_name", "Ivan")
                .put("last_name", "Petrov");
        post(telegram.getUrl() + "/updates", new JSONObject().put("message", new JSONObject().put("message_id", 10)
                .put("chat", chat).put("text", "Printer is broken")));

        waitFor(() -> value("select interaction_id from system.interaction where display_name = 'Printer is broken'") != null);
        Integer interaction = (Integer) value("select interaction_id from system.interaction where display_name = 'Printer is broken'");
        // The full name is built as last name, then first name.
        assertEquals("Petrov Ivan", value("select fullname from system.interaction where interaction_id = ?", interaction));
        assertEquals("telegram", value("select treatment from system.interaction where interaction_id = ?", interaction));
        // /sent lists every bot message so far, so the expected counts grow through the test: 1,
        // 2, 4, 5.
        waitFor(() -> sent().length() == 1);
        JSONObject answer = sent().getJSONObject(0);
        assertEquals("555", answer.getString("chat_id"));
        assertEquals("10", answer.getString("reply_to_message_id"));
        // The answer quotes the interaction's number in Markdown bold.
        assertEquals("Ваша заявка успешно создана под номером *#" + interaction + ".*", answer.getString("text"));
        assertTrue(answer.getString("reply_markup"), answer.getString("reply_markup").contains("\"callback_data\":\"comment\""));
        // With a wakeup interval of 1, more polls can happen during this pause, yet there must
        // still be only one interaction.
        Thread.sleep(3000);
        assertEquals("read once: later polls ask from the next update on", 1L,
                ((Number) value("select count(*) from system.interaction")).longValue());

        // A file sent in reply to the answer: fetched from the Bot API, attached to the interaction, acknowledged.
        post(telegram.getUrl() + "/files/f1?file_name=photo.txt", "the photo");
        // The reply quotes the earlier answer's text, which holds the interaction number.
        post(telegram.getUrl() + "/updates", new JSONObject().put("message", new JSONObject().put("message_id", 11)
                .put("chat", chat).put("reply_to_message", new JSONObject().put("message_id", 1001).put("text", answer.getString("text")))
                .put("document", new JSONObject().put("file_id", "f1").put("file_name", "photo.txt"))));
        waitFor(() -> sent().length() == 2);
        assertEquals("Файл photo.txt успешно прикреплён к заявке #*" + interaction + "*.", sent().getJSONObject(1).getString("text"));
        Integer attachmentId = (Integer) value("select attachment_id from system.ipentityattachment where entity_type_id = 692"
                + " and entity_id = ?", interaction);
        assertArrayEquals("the photo".getBytes(StandardCharsets.UTF_8),
                TestServer.inSystemContext(() -> new AttachmentService().getAttachmentFile(attachmentId).getData()));

        // A chat without a user name, then another chat: each message becomes an interaction and is answered.
        post(telegram.getUrl() + "/updates", new JSONObject().put("message", new JSONObject().put("message_id", 12)
                .put("chat", new JSONObject().put("id", 556).put("first_name", "Anna")).put("text", "Screen is dark")));
        // Two messages from different chats, posted back to back; the replies must follow the same
        // order.
        post(telegram.getUrl() + "/updates", new JSONObject().put("message", new JSONObject().put("message_id", 13)
                .put("chat", chat).put("text", "Mouse is lost")));
        // The first two sent messages are from earlier steps, so four means both new messages have
        // been answered.
        waitFor(() -> sent().length() == 4);
        assertEquals("556 555", sent().getJSONObject(2).getString("chat_id") + " " + sent().getJSONObject(3).getString("chat_id"));
        assertEquals(2L, ((Number) value("select count(*) from system.interaction where display_name in ('Screen is dark', 'Mouse is lost')")).longValue());

        // An edited message holds nothing to answer; the message after it is still read and answered.
        post(telegram.getUrl() + "/updates", new JSONObject().put("edited_message", new JSONObject().put("message_id", 13)
                .put("chat", chat).put("text", "Mouse is found")));
        post(telegram.getUrl() + "/updates", new JSONObject().put("message", new JSONObject().put("message_id", 14)
                .put("chat", chat).put("text", "Keyboard is lost")));
        // Only one new reply is expected, so the edited message produced none, and that reply
        // quotes message 14.
        waitFor(() -> sent().length() == 5);
        assertEquals("14", sent().getJSONObject(4).getString("reply_to_message_id"));
    }

    // A row as the services read it: its secret encrypted as WorkspaceIntegrationServiceFactory decrypts it.
    private static void secretRow(String shortName, String type, String protocol, int port, boolean login, String userName,
                                  Object... secretAndMore) throws Exception {
        // The EntityDTO is created in system context, as directInsert below needs it.
        EntityDTO row = TestServer.inSystemContext(() -> new EntityDTO("sys_workspace_integration"));
        row.set("shortName", shortName);
        row.set("integrationType", type);
        row.set("protocol", protocol);
        row.set("remoteHost", "127.0.0.1");
        row.set("remotePort", port);
        row.set("authenticationRequired", login);
        row.set("userName", userName);
        row.set("isActive", true);
        row.set("workspaceId", 1);
        // The first pair is the secret's field and its plain value, encrypted with the shortName
        // as the key input and the IV source. For example, "accessToken", "secret" stores the
        // encrypted form of "secret".
        row.set((String) secretAndMore[0], AESUtils.encrypt((String) secretAndMore[1], shortName, "<AES_PASSWORD>", AESUtils.getIV(shortName)));
        // The remaining arguments are field/value pairs set as they are. For the DKIM row, i = 2,
        // 4, 6 sets dkimRsaKey, dkimDomain and dkimSelector; an odd number of arguments would run
        // past the end of the array.
        for (int i = 2; i < secretAndMore.length; i += 2) {
            row.set((String) secretAndMore[i], secretAndMore[i + 1]);
        }
        TestServer.inSystemContext(() -> {
            // The row, with its already encrypted secret, is stored through
            // DatabaseUtils.directInsert rather than the insert helper.
            DatabaseUtils.directInsert(row);
            return null;
        });
    }

    private static JSONArray sent() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(telegram.getUrl() + "/sent").openConnection();
        return new JSONArray(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void post(String url, Object body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Each post must be accepted with status 200, or the test fails at once.
        assertEquals(200, connection.getResponseCode());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            // The condition is checked before the clock, so a condition that is already true
            // passes at once; after 60 seconds the assertion fails the test.
            assertTrue("waited a minute in vain", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}

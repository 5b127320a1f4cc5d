package ru.ip.server.integration.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.value;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.security.TestServer;
import ru.ip.server.utils.NotificationUtils;

/**
 * System mail through the host's mail sessions java:jboss/mail/Default and java:jboss/mail/IMAP, bound to
 * GreenMail's SMTP and IMAP, with sending and receiving switched on.
 */
public class MailThreadsTest {

    /**
     * Dynamic ports avoid clashes, so the actual SMTP and IMAP ports are read back when the
     * sessions are bound below.
     */
    private static final GreenMail GREEN_MAIL = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[]{
            ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort()});

    // A multipart mail whose text part has no charset, with an attachment.
    private static final String NO_CHARSET_MAIL = "From: alice@example.org\r\nTo: server@example.com\r\n"
            + "Subject: Report\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
            + "--b\r\nContent-Type: text/plain\r\n\r\nThe report is attached.\r\n"
            + "--b\r\nContent-Type: application/octet-stream; name=\"report.txt\"\r\n"
            + "Content-Disposition: attachment; filename=\"report.txt\"\r\n\r\nreport body\r\n--b--\r\n";

    // A multipart mail whose attachment has no file name.
    private static final String NAMELESS_ATTACHMENT_MAIL = "From: alice@example.org\r\nTo: server@example.com\r\n"
            + "Subject: Scan\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
            + "--b\r\nContent-Type: text/plain\r\n\r\nThe scan is attached.\r\n"
            + "--b\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment\r\n\r\nscan body\r\n--b--\r\n";

    @BeforeClass
    public static void start() throws Exception {
        GREEN_MAIL.start();
        // The login "server" and password "secret" are the ones the IMAP session's authenticator
        // supplies.
        GreenMailUser inbox = GREEN_MAIL.setUser("server@example.com", "server", "secret");
        Session parser = Session.getInstance(new Properties());
        // The mails are delivered before the server is started, so they are already in the mailbox
        // when the server starts.
        inbox.deliver(new MimeMessage(parser, new ByteArrayInputStream(NO_CHARSET_MAIL.getBytes(StandardCharsets.US_ASCII))));
        // Built in code with a Cyrillic subject and a UTF-8 body, so the stored body checks
        // charset decoding.
        MimeMessage hello = new MimeMessage(parser);
        hello.setFrom("bob@example.org");
        hello.setRecipients(MimeMessage.RecipientType.TO, "server@example.com");
        hello.setSubject("Привет");
        hello.setText("Добрый день", "UTF-8");
        inbox.deliver(hello);
        inbox.deliver(new MimeMessage(parser, new ByteArrayInputStream(NAMELESS_ATTACHMENT_MAIL.getBytes(StandardCharsets.US_ASCII))));

        // No authentication properties are set: GreenMail's SMTP accepts mail without a login.
        Properties smtp = new Properties();
        smtp.setProperty("mail.transport.protocol", "smtp");
        smtp.setProperty("mail.smtp.host", "127.0.0.1");
        smtp.setProperty("mail.smtp.port", String.valueOf(GREEN_MAIL.getSmtp().getPort()));
        TestServer.bind("java:jboss/mail/Default", Session.getInstance(smtp));
        Properties imap = new Properties();
        imap.setProperty("mail.store.protocol", "imap");
        imap.setProperty("mail.imap.host", "127.0.0.1");
        imap.setProperty("mail.imap.port", String.valueOf(GREEN_MAIL.getImap().getPort()));
        // The user property and the authenticator together give the IMAP login the mailbox was
        // created with.
        imap.setProperty("mail.imap.user", "server");
        TestServer.bind("java:jboss/mail/IMAP", Session.getInstance(imap, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("server", "secret");
            }
        }));

        Properties settings = new Properties();
        settings.setProperty("enableSendingEmails", "true");
        settings.setProperty("sendEmailFromAddress", "server@example.com");
        settings.setProperty("enableReceivingEmails", "true");
        TestServer.start("ipserver_mail", settings);
    }

    @AfterClass
    public static void stop() {
        GREEN_MAIL.stop();
    }

    @Test
    public void queuedMailsAreSentAndAFailedOneIsRepeated() throws Exception {
        // sendEmail calls run inside the server's system context.
        TestServer.inSystemContext(() -> {
            NotificationUtils.sendEmail("carol@example.org", null, "First", "<p>One</p>");
            // The second address also receives the mail, so together with carol's mail example.org
            // gets three deliveries.
            NotificationUtils.sendEmail("dave@example.org", "erin@example.org", "Second", "<p>Two</p>");
            // An attachment that is not there: the send fails.
            NotificationUtils.sendEmail("frank@example.org", null, "Broken", "Three", Collections.singletonList(999));
            return null;
        });

        // Waits until three deliveries have arrived and a REPEAT row exists, or until a minute has
        // passed; the assertions below then report whatever state was reached.
        long end = System.currentTimeMillis() + 60_000;
        while ((GREEN_MAIL.getReceivedMessagesForDomain("example.org").length < 3
                || value("select 1 from system.ipemailout where sent_status = 'REPEAT'") == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        MimeMessage[] received = GREEN_MAIL.getReceivedMessagesForDomain("example.org");
        assertEquals("to carol, dave and erin", 3, received.length);
        // Each delivered mail carries the configured sendEmailFromAddress, and none of them is the
        // failed "Broken" mail.
        for (MimeMessage message : received) {
            assertEquals("server@example.com", message.getFrom()[0].toString());
            assertTrue(message.getSubject().equals("First") || message.getSubject().equals("Second"));
        }
        // count(*) comes back as a long, hence 2L: the two sent mails, each with a send time.
        assertEquals(2L, value("select count(*) from system.ipemailout where sent_status = 'SENT' and sent_time is not null"));
        // The failed mail has been retried once and its expiration still lies in the future.
        assertEquals(1, value("select retry_count from system.ipemailout where sent_status = 'REPEAT' and subject = 'Broken'"
                + " and expiration_time > now()"));
    }

    @Test
    public void inboxMailsAreReadIntoEmailInWithTheirAttachments() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        // Waits for at least the first two mailbox mails; the nameless-attachment mail has its own
        // wait in the next test.
        while (((Number) value("select count(*) from system.ipemailin")).intValue() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // The expected body includes a leading line break, exactly as the row stores it for a text
        // part that has no charset.
        assertEquals("\nThe report is attached.", value("select body from system.ipemailin where subject = 'Report'"));
        assertEquals("alice@example.org", value("select from_address from system.ipemailin where subject = 'Report'"));
        assertEquals("Добрый день", value("select body from system.ipemailin where subject = 'Привет'"));
        // Finds the attachment through the 'attachments' field that links it to the Report row.
        Integer attachmentId = (Integer) value("select a.attachment_id from system.ipentityattachment a"
                + " join system.ipentityfield f on f.entityfield_id = a.entity_field_id and f.field_name = 'attachments'"
                + " join system.ipemailin e on e.emailin_id = a.entity_id and a.entity_type_id = 690 where e.subject = 'Report'");
        // The display name comes from the part's filename parameter.
        assertEquals("report.txt", value("select display_name from system.ipattachment where attachment_id = ?", attachmentId));
        // The stored file bytes must equal the attachment part's body.
        assertArrayEquals("report body".getBytes(StandardCharsets.US_ASCII), TestServer.inSystemContext(
                () -> new AttachmentService().getAttachmentFile(attachmentId).getData()));
    }

    @Test
    public void aMailWhoseAttachmentHasNoNameIsStillRead() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        // Polls for the Scan row alone, because this mail's attachment has neither a filename nor
        // a name parameter.
        while (value("select 1 from system.ipemailin where subject = 'Scan'") == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("\nThe scan is attached.", value("select body from system.ipemailin where subject = 'Scan'"));
        // No field-name join here: the row is found only by its link to the Scan mail.
        Integer attachmentId = (Integer) value("select a.attachment_id from system.ipentityattachment a"
                + " join system.ipemailin e on e.emailin_id = a.entity_id and a.entity_type_id = 690 where e.subject = 'Scan'");
        assertArrayEquals("scan body".getBytes(StandardCharsets.US_ASCII), TestServer.inSystemContext(
                () -> new AttachmentService().getAttachmentFile(attachmentId).getData()));
    }
}

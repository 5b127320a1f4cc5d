/*
 * Signs a message with a fresh 2048-bit RSA key through SMTPDKIMMessage and DKIMSigner, writes it
 * to bytes and parses those bytes back with a plain MimeMessage. The parsed copy must carry a
 * DKIM-Signature header naming the domain and selector, and its subject, Message-ID and body must
 * come through the round trip unchanged.
 */
package ru.ip.server.integration.dkim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SMTPDKIMMessageTest {

    @Test
    public void writtenMessageCarriesDkimSignatureOfTheDomain() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPrivateKey key = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
        Session session = Session.getInstance(new Properties());

        MimeMessage message = new SMTPDKIMMessage(session, new DKIMSigner("example.org", "mail2024", key));
        message.setFrom(new InternetAddress("robot@example.org"));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse("user@example.com"));
        message.setSubject("Заявка 42");
        message.setContent("<p>Hello</p>", "text/html;charset=\"UTF-8\"");
        // saveChanges updates the headers, which sets the Message-ID that is compared after the
        // round trip.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);

        MimeMessage sent = new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
        String signature = sent.getHeader("DKIM-Signature", null);
        assertNotNull(signature);
        // The header may be folded over several lines, so whitespace is dropped before matching
        // tags such as "d=example.org;".
        String tags = signature.replaceAll("\\s", "");
        assertTrue(tags, tags.contains("d=example.org;"));
        assertTrue(tags, tags.contains("s=mail2024;"));
        // A 2048-bit key gives a 256-byte signature, which is ceil(256/3)*4 = 344 base64
        // characters, so b= must carry at least 300 of them.
        assertTrue(tags, tags.matches(".*;b=[A-Za-z0-9+/=]{300,}.*"));
        assertEquals("Заявка 42", sent.getSubject());
        assertEquals(message.getMessageID(), sent.getMessageID());
        assertEquals("<p>Hello</p>", ((String) sent.getContent()).trim());
    }
}

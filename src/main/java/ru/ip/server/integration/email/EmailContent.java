/*
 * Walks a JavaMail content object once, at construction, and splits it into plain text, HTML text
 * and attachments. Nested multiparts are handled by recursion, and all three builders and the list
 * are shared across it. Within a multipart, an attachment disposition takes precedence over MIME
 * type. Parts that are neither attachments nor text/plain or text/html are skipped. Plain String
 * content goes directly to the plain text.
 */
package ru.ip.server.integration.email;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.io.IOUtils;

import ru.ip.server.logging.Log;

public class EmailContent {

    private static final Log log = Log.getLogger(EmailContent.class.getName());

    private final String plainText;
    private final String htmlText;
    private final List<EmailAttachment> attachments = new ArrayList<>();

    public EmailContent(Object content) throws MessagingException, IOException {

        StringBuilder plainTextStringBuilder = new StringBuilder();
        StringBuilder htmlTextStringBuilder = new StringBuilder();

        processContent(content, plainTextStringBuilder, htmlTextStringBuilder, attachments);

        plainText = plainTextStringBuilder.toString();
        htmlText = htmlTextStringBuilder.toString();
    }

    private void processContent(Object content, StringBuilder plainTextStringBuilder, StringBuilder htmlTextStringBuilder,
                                List<EmailAttachment> attachments) throws MessagingException, IOException {

        if (content == null) {
            return;
        }

        // A newline separates each recursive call's text from earlier plain text. This applies to
        // recursive calls only; the first call starts with an empty builder.
        if (plainTextStringBuilder.length() > 0) {
            plainTextStringBuilder.append("\n");
        }

        if (content instanceof Multipart) {
            Multipart multi = (Multipart) content;

            int parts = multi.getCount();

            for (int j = 0; j < parts; ++j) {
                MimeBodyPart part = (MimeBodyPart) multi.getBodyPart(j);

                // A part whose content is itself a Multipart is processed recursively, so text and
                // attachments from any depth land in the same builders and list.
                if (part.getContent() instanceof Multipart) {
                    processContent(part.getContent(), plainTextStringBuilder, htmlTextStringBuilder, attachments);
                } else if (isAttachment(part.getDisposition())) {
                    // The file name is decoded with MimeUtility so that encoded-word names become
                    // readable; a missing name stays null.
                    String name = part.getDataHandler().getName();
                    attachments.add(new EmailAttachment(name == null ? null : MimeUtility.decodeText(name), IOUtils.toByteArray(part.getInputStream())));
                } else if (part.isMimeType("text/html")) {
                    readTextPartContent(part, htmlTextStringBuilder);
                } else if (part.isMimeType("text/plain")) {
                    readTextPartContent(part, plainTextStringBuilder);
                }
            }
        } else if (content instanceof String) {
            plainTextStringBuilder.append(content);
        } else {
            // Other content objects, for example a stream, are logged and contribute nothing.
            log.warn("Unknown content type: " + content.getClass().getName());
        }
    }

    private boolean isAttachment(String disposition) throws ParseException {

        // A part with no Content-Disposition header is never an attachment, and a disposition of
        // "inline" is not one either, so such text parts count as body.
        if (disposition == null) {
            return false;
        }

        ContentDisposition contentDisposition = new ContentDisposition(disposition);

        return "attachment".equalsIgnoreCase(contentDisposition.getDisposition());
    }

    private void readTextPartContent(MimeBodyPart part, StringBuilder stringBuilder) throws MessagingException, IOException {

        ContentType contentType = new ContentType(part.getContentType());
        // A text part without a charset parameter is US-ASCII, the MIME default (RFC 2045).
        String charset = contentType.getParameter("charset");

        // Lines are joined with "\n", so CRLF endings are normalized and any trailing newline is
        // dropped. A leading "\n" is always added: a single plain part "hi" yields "\nhi".
        try (InputStream in = part.getInputStream()) {
            stringBuilder.append("\n").append(new BufferedReader(new InputStreamReader(in,
                    charset == null ? StandardCharsets.US_ASCII : Charset.forName(charset))).lines().collect(Collectors.joining("\n")));
        }
    }

    public String getPlainText() {
        return plainText;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public List<EmailAttachment> getAttachments() {
        // Returns the list itself, so callers see and can change the stored attachments.
        return attachments;
    }
}

package ru.ip.server.integration.dkim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.sun.mail.smtp.SMTPMessage;

import net.markenwerk.utils.mail.dkim.DkimMessage;

/**
 * A message that is filled like any MimeMessage and gets a DKIM-Signature header when it is
 * written out, so Transport.send sends it signed.
 */
public class SMTPDKIMMessage extends SMTPMessage {

    private final DKIMSigner signer;

    public SMTPDKIMMessage(Session session, DKIMSigner signer) {
        super(session);
        this.signer = signer;
    }

    /**
     * The message as it stands is written to memory and read back as a plain copy, which is then
     * written signed. DkimMessage copies its source by writing it, so it is given the copy, not
     * this message, which would write itself again without end.
     */
    @Override
    public void writeTo(OutputStream os, String[] ignoreList) throws IOException, MessagingException {
        ByteArrayOutputStream unsigned = new ByteArrayOutputStream();
        // A null ignoreList puts every header into the copy. The caller's ignoreList applies only
        // to the signed output.
        super.writeTo(unsigned, null);
        // session is the protected field of MimeMessage. The copy is parsed again from bytes each
        // time.
        MimeMessage copy = new MimeMessage(session, new ByteArrayInputStream(unsigned.toByteArray()));
        // Each writeTo call signs again, so a message written twice is signed twice.
        new DkimMessage(copy, signer.getDkimSigner()).writeTo(os, ignoreList);
    }
}

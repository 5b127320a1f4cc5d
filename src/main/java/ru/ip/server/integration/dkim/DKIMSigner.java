package ru.ip.server.integration.dkim;

import java.security.interfaces.RSAPrivateKey;

import net.markenwerk.utils.mail.dkim.DkimSigner;

/**
 * DKIM parameters of a sending domain: the signing domain, the selector of its DNS key record and
 * the private RSA key. Messages are signed by SMTPDKIMMessage; the signing itself is done by
 * net.markenwerk utils-mail-dkim with its defaults (rsa-sha256), except that the key is not
 * looked up in DNS before signing: signing stays local, and a missing or different DNS record
 * shows up at the receiver, not as a failed send.
 */
public class DKIMSigner {

    private final DkimSigner dkimSigner;

    public DKIMSigner(String signingDomain, String selector, RSAPrivateKey privateKey) {
        this.dkimSigner = new DkimSigner(signingDomain, selector, privateKey);
        // With the DNS check off, no network lookup happens while the message is written.
        this.dkimSigner.setCheckDomainKey(false);
    }

    /**
     * This is package-private, so only SMTPDKIMMessage reaches the library signer.
     */
    DkimSigner getDkimSigner() {
        return dkimSigner;
    }
}

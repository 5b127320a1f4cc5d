package ru.ip.server.integration.email;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Поток получения и обработки входящих писем
 */
public class IMAPEmailReceiverThread extends Thread {

    private static final Log log = Log.getLogger(IMAPEmailReceiverThread.class.getName());
    private static final String STANDALONE_CONFIG_IMAP_JNDI_NAME = "java:jboss/mail/IMAP";
    private static final String INBOX_FOLDER = "INBOX";
    /**
     * Pause between polls, in milliseconds.
     */
    private static final Long WAKEUP_INTERVAL = 30000L;
    private final Store store;

    public IMAPEmailReceiverThread() throws NamingException, NoSuchProviderException {

        this.setName("IMAPEmailReceiverThread");

        Context context = new InitialContext();
        Session session = (Session) context.lookup(STANDALONE_CONFIG_IMAP_JNDI_NAME);

        this.store = session.getStore();

    }

    @Override
    public void run() {

        log.info("Running daemon process: " + "'IMAPEmailReceiverThread'" + ", wakeupInterval: " + WAKEUP_INTERVAL
                + ", thread: " + Thread.currentThread().getId());

        // Checked once at start; enabling the setting later requires a new thread.
        if (!SystemProperties.getInstance().isReceivingEmailsEnabled()) {
            log.warn("IMAPEmailReceiverThread STOPPED: enableReceivingEmails doesn't set or equals 'false'.");
            return;
        }

        // Database work in this thread runs under the system workspace context.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        
        try {

                while (!isInterrupted()) {

                    if (ServerContext.getInstance().isHibernateUp()) {

                        retrieveEmails();

                    } else {

                        log.warn("HibernateUtil is DOWN. Try next time...");
                    }

                    waitTimeout();
                }

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Restores the interrupt flag so the run loop sees it and exits.
     */
    void waitTimeout() {

        try {
            sleep(WAKEUP_INTERVAL);
        } catch (InterruptedException e) {
            log.error("IMAPEmailReceiverThread has been interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    private void retrieveEmails() throws MessagingException {

        Folder inboxFolder = null;

        try {

            if (!store.isConnected()) {
                log.info("Opening connection to IMAP server, thread id=" + Thread.currentThread().getId());
                store.connect();
            }

            inboxFolder = store.getDefaultFolder().getFolder(INBOX_FOLDER);
            // Opened read-write so fetched messages can be marked seen and are not picked up
            // again.
            inboxFolder.open(Folder.READ_WRITE);

            // Only messages without the SEEN flag are processed on each pass.
            Message[] messages = inboxFolder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));

            for (Message message : messages) {

                EmailUtils.createEmailIn(message);

            }
        } catch (Exception e) {

            log.error("Failed process EmailIn: " + ExceptionUtils.getCauseMessage(e), e);

        } finally {

            // The store is closed every pass, so each poll reconnects; the folder is closed after
            // the store.
            if (store.isConnected()) {
                store.close();
            }
            if (inboxFolder != null && inboxFolder.isOpen()) {
                inboxFolder.close(true);
            }
        }
    }

}

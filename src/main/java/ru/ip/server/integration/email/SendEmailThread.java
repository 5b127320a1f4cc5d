/*
 * Runs a background loop that every five seconds selects outgoing email records in NEW or REPEAT
 * status whose EXPIRATIONTIME has passed. Each selected record goes to EmailUtils.sendEmailOut
 * without a DKIM signer. The mail session is looked up through JNDI at construction. The sender is
 * taken from system properties or from the session's username. The thread returns at once when
 * sending is disabled or no sender is known; otherwise it runs until interrupted.
 */
package ru.ip.server.integration.email;

import java.util.List;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.SystemUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Поток для отправки исходящих писем
 */
public class SendEmailThread extends Thread {
	
	/**
	 * Records with a null EXPIRATIONTIME never match this comparison, so new records need a past
	 * expiration time to be picked up.
	 */
	public static final String EMAIL_OUT_BASE_QUERY = "SENTSTATUS in ('" + SendEmailStatus.NEW.getName() + "', '" + SendEmailStatus.REPEAT.getName() + "') AND EXPIRATIONTIME<LOCALTIMESTAMP";
	
	private static final Log log = Log.getLogger(SendEmailThread.class.getName());
	private final Session session;
	private final String from;
	private static final Long WAKEUP_INTERVAL = 5000L;
	

	public SendEmailThread() throws NamingException {
		Context context = new InitialContext();
		// A failed lookup makes the constructor throw NamingException, so no thread is created.
		session = (Session) context.lookup("java:jboss/mail/Default");
		from = CommonUtils.emptySub(SystemProperties.getSendEmailFromAddress(),
				session.getProperty("username"));
	}

	@Override
	public void run() {

		log.info("Running daemon process: " + "'SendEmailThread'" + ", wakeupInterval: " + WAKEUP_INTERVAL
				+ ", thread: " + Thread.currentThread().getId());

		if (!SystemProperties.isEmailSendingEnabled()) {
			log.warn("SendEmailThread STOPPED: enableSendingEmails doesn't set or equals 'false'.");
			return;
		}

		if (CommonUtils.isEmpty(from)) {
			log.warn(
					"SendEmailThread STOPPED: from address is null. Set 'username' property in java:jboss/mail/Default bean in standalone.xml file or sendEmailFromAddress in system.properties file");
			return;
		}

		// The system security context is set on this thread before any database query runs.
		SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
		
		
		SystemUtils.setJavaHomeJRE();
		while (!isInterrupted()) {

			try {

				// While Hibernate is down, the cycle is skipped and retried after the next sleep.
				if (ServerContext.getInstance().isHibernateUp()) {
					List<EntityDTO> outEmails = QueryUtils.select().from(EntityNameConstants.SYS_EMAILOUT)
							.where(EMAIL_OUT_BASE_QUERY)
							.getRecordList();
					if (!CommonUtils.isEmpty(outEmails)) {
						log.info(() -> "Found " + outEmails.size() + " email records to send.");
						outEmails.forEach(outEmail->EmailUtils.sendEmailOut(session, from, outEmail, null));
																	
					}
				} else {
					log.warn("HibernateUtil is DOWN. Try next time...");
				}

			} catch (Exception e) {
				// Exceptions are only logged, so one bad cycle does not end the loop.
				log.error(e.getMessage());
			}

			try {
				sleep(WAKEUP_INTERVAL);
			} catch (InterruptedException e) {
				log.error("SendEmailThread has been interrupted", e);
				// The interrupt flag is set again because catching InterruptedException clears it;
				// the while condition then ends the loop.
				Thread.currentThread().interrupt();
			}


		}
	}

}

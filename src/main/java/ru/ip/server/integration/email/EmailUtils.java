/*
 * Sends outgoing email records and stores incoming messages as entity records. sendEmailOut reads
 * recipients, subject, body and attachment ids from an outgoing EntityDTO and passes them to send.
 * It then records success or a retry schedule on the same DTO and writes it back. send builds a
 * MimeMessage, DKIM-signed when a signer is given, with an HTML body and attachments loaded by id.
 * createEmailIn turns a received Message into a new incoming-email record, with its body chosen
 * from EmailContent and its attachments added.
 */
package ru.ip.server.integration.email;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.dkim.DKIMSigner;
import ru.ip.server.integration.dkim.SMTPDKIMMessage;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.MimeTypeUtils;

public class EmailUtils {
	
	
	private EmailUtils () {
		
	}
	
	/**
	 * This is the base retry delay, multiplied by the retry count in getNextExpiration.
	 */
	private static final Long RETRY_INTERVAL = 60L;
	
	private static final Log log = Log.getLogger(EmailUtils.class.getName());
	
	public static void sendEmailOut(Session session, String fromAddress, EntityDTO outEmailDTO, DKIMSigner signer) {
		if(outEmailDTO==null)
			return;
		String to = outEmailDTO.getAsString("TOADDRESSES");
		String cc = outEmailDTO.getAsString("CCADDRESSES");
		String subject = outEmailDTO.getAsString("SUBJECT");
		String body = outEmailDTO.getAsString("BODY");
		// ATTACHMENTIDS is stored as a string and parsed into ids here.
		List<Integer> attachmentIds = CastUtils.getIntegerArray(outEmailDTO.getAsString("ATTACHMENTIDS"));

		if (send(session, fromAddress, to, cc, subject, body, attachmentIds, signer)) {
			outEmailDTO.set("SENTTIME", CommonUtils.getCurrentTimestamp());
			outEmailDTO.set("SENTSTATUS", SendEmailStatus.SENT.getName());
		} else {
			// RETRYCOUNT must hold a number here, because it is unboxed. Starting from 0, failures
			// 1 through 6 set REPEAT, and the seventh failure sets FAILED.
			Integer crrRetryCount = outEmailDTO.getAsInteger("RETRYCOUNT")+1;
			Integer maxRetryCount = 7;
			
			outEmailDTO.set("RETRYCOUNT", crrRetryCount);
			if (crrRetryCount < maxRetryCount) {
				outEmailDTO.set("SENTSTATUS", SendEmailStatus.REPEAT.getName());
				// The delay grows linearly. After the third failure, EXPIRATIONTIME is now plus
				// 180 in CommonUtils.addTime's units, and the polling query waits for that time to
				// pass.
				outEmailDTO.set("EXPIRATIONTIME", getNextExpiration(crrRetryCount));
			} else {
				outEmailDTO.set("SENTSTATUS", SendEmailStatus.FAILED.getName());
			}
		}
			
		// The record is written back in every outcome, so status and retry fields persist whether
		// sending succeeded or not.
		DatabaseUtils.directUpdate(outEmailDTO);
	}

	public static boolean send(Session session, String fromAddress, String to, String cc, String subject, String text, 
			List<Integer> attachmentIds,  DKIMSigner signer) {
		log.trace(() -> "Sending to: " + to + ", subject: " + subject);
		// A missing sender address returns false, which sendEmailOut counts as a failed attempt.
		if(fromAddress==null) {
			log.warn( "SendEmailThread: web server parameter mail.smtp.user is NULL. Email '" + subject + "' was not sent to " + to);
			return false;
		}
		// At least one of TO or CC must be non-empty; otherwise nothing is sent and false is
		// returned.
		if (CommonUtils.isEmpty(to) && CommonUtils.isEmpty(cc))
			return false;
		try {
			MimeMessage msg = signer != null ? new SMTPDKIMMessage(session, signer) : new MimeMessage(session);
			msg.setFrom(new InternetAddress(fromAddress));
			msg.setRecipients(Message.RecipientType.TO, parseEmails(to));
			msg.setRecipients(Message.RecipientType.CC, parseEmails(cc));

			msg.setSubject(subject);
			// The body is sent as UTF-8 HTML, with or without attachments.
			if (CommonUtils.isEmpty(attachmentIds)) {
				msg.setContent(text, "text/html;charset=\"UTF-8\"");
			} else {

				// With attachments, the message is multipart: the HTML body part first, then one
				// part per attachment id in list order.
				MimeMultipart mmp = new MimeMultipart();

				MimeBodyPart mText = new MimeBodyPart();
				mText.setContent(text, "text/html;charset=\"UTF-8\"");
				
				mmp.addBodyPart(mText);

				AttachmentService attachmentService = new AttachmentService();
				for (Integer attachmentId : attachmentIds) {
					AttachmentFile attachmentFile = attachmentService.getAttachmentFile(attachmentId);
					MimeBodyPart mFile = new MimeBodyPart();

					mFile.setFileName(attachmentFile.getFileName());

					// The MIME type is derived from the file name's extension, not from the data.
					String mimeType = MimeTypeUtils.getMimeTypeByFileName(attachmentFile.getFileName());

					mFile.setDataHandler(new DataHandler(new ByteArrayDataSource(attachmentFile.getData(), mimeType)));

					mmp.addBodyPart(mFile);
				}

				msg.setContent(mmp);
				
			}
		
			Transport.send(msg);
			return true;
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			log.warn("FAILED to send email. Exception: " + ExceptionUtils.getCauseMessage(e));
			return false;
		}
	}

	/**
	 * Parsing email addresses from string
	 *
	 * @param emailList — String with email addresses separated by ';'
	 * @return Массив адресов @see Address
	 */
	private static Address[] parseEmails(String emailList) {
		if (emailList == null) {
			return new Address[0];
		}
		// Entries are split on ';' and not trimmed. Each entry that InternetAddress rejects is
		// logged and dropped, so the message can still go to the remaining recipients.
		String[] emailArray = emailList.split(";");
		ArrayList<Address> emails = new ArrayList<>();
		for (String emailStr : emailArray) {
			try {
				emails.add(new InternetAddress(emailStr));
			} catch (AddressException e) {
				log.warn("Email address " + emailStr + " doesn't valid. Error: " + e.getMessage());
			}
		}
		return emails.toArray(new Address[emails.size()]);
	}
	
	private static Timestamp getNextExpiration(Integer retryCount){
		// For example, a retry count of 2 gives now plus 120.
		return CommonUtils.addTime(CommonUtils.getCurrentTimestamp(), RETRY_INTERVAL * retryCount);
	}
	
	/**
	 * Failures are logged rather than thrown, so a caller iterating messages continues with the
	 * next one.
	 */
	public static void createEmailIn(Message message) {
		try {
			
			EntityDTO emailIn = new EntityDTO(EntityNameConstants.EMAIL_IN_NAME);
			emailIn.set("subject", message.getSubject());
			emailIn.set("fromAddress", CommonUtils.join(getEmailList(message.getFrom()), ";"));
			emailIn.set("toAddress",
					CommonUtils.join(getEmailList(message.getRecipients(Message.RecipientType.TO)), ";"));
			emailIn.set("ccAddress",
					CommonUtils.join(getEmailList(message.getRecipients(Message.RecipientType.CC)), ";"));
			emailIn.set("mailId", message.getMessageNumber());
			emailIn.set("receivedDate", message.getReceivedDate());
			emailIn.set("mailStatus", "NEW");
			emailIn.set("inboxFolderName",
					Optional.of(message).map(Message::getFolder).map(Folder::getName).orElse(null));

			EmailContent emailContent = new EmailContent(message.getContent());

		
			// Plain text is preferred, and the HTML text is used as the substitute value when the
			// plain text is empty.
			emailIn.set("body",CommonUtils.emptySub(emailContent.getPlainText(), emailContent.getHtmlText()));
		

			// The record is inserted before attachments are added. An exception while adding them
			// therefore leaves the record stored, and the exception is only logged.
			emailIn.doInsert();

			if (!CommonUtils.isEmpty(emailContent.getAttachments())) {
			
			
					emailContent.getAttachments()
							.forEach(emailAttachment -> emailIn.addAttachment("attachments", emailAttachment.getFileName(),
									emailAttachment.getData()));
					
			}

			log.info(String.format("Input Email with ID=%s has been processed", message.getMessageNumber()));
		} catch (Exception e) {
			log.error(String.format("FAILED process Input Email with ID=%s: %s", message.getMessageNumber(),
					ExceptionUtils.getCauseMessage(e)), e);
		}
	}
	
	public static List<String> getEmailList(Address[] addresses) {

		if (addresses == null || addresses.length == 0) {
			return new ArrayList<>();
		}

		// Every address is cast to InternetAddress; null or empty input yields an empty list.
		return Stream.of(addresses).map(address -> ((InternetAddress) address).getAddress())
				.collect(Collectors.toList());
	}


}

/*
 * Sends one plain-text message with a single PDF attachment over SMTP, using a server, sender and
 * optional blind-copy address kept in static fields shared by the whole process. The three setters
 * must run before sendMail, because sendMail reads the fields on each call; a null BCC is skipped.
 */
package org.obleria.pdf.service;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Properties;

public class EmailClient {
	private static String smtpserver;

	private static String emailfrom;
	private static String emailbcc;


	public static void setSMTPServer(String server) {
		smtpserver = server;
	}

	public static void setSender(String from) {
		emailfrom = from;
	}

	public static void setBCC(String bcc) {
		emailbcc = bcc;
	}

	public static void sendMail(String recipient, String subject, String text, String filename, byte[] pdf) {
		Properties prop = System.getProperties();
		// The host goes into the JVM-wide system properties, so each send overwrites
		// mail.smtp.host for the whole process.
		prop.setProperty("mail.smtp.host", smtpserver);
		Session session = Session.getDefaultInstance(prop);
		MimeMessage msg = new MimeMessage(session);
		try {
			msg.setFrom(new InternetAddress(emailfrom));
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			if (emailbcc != null) {
				msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(emailbcc));
			}
			msg.setSubject(subject);
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text);
			MimeBodyPart pdfPart = new MimeBodyPart();
			ByteArrayDataSource ds = new ByteArrayDataSource(pdf, "application/pdf");
			pdfPart.setDataHandler(new DataHandler(ds));
			pdfPart.setFileName(filename);
			// The text part comes first so mail readers show it as the body, with the PDF as an
			// attachment named by filename.
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(textPart);
			mp.addBodyPart(pdfPart);
			msg.setContent(mp);
			Transport.send(msg);
		} catch (MessagingException e) {
			// Mail failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException("Sending mail failed", e);
		}
	}
}

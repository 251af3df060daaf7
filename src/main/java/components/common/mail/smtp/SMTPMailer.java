package components.common.mail.smtp;

import com.sun.mail.smtp.SMTPAddressFailedException;

import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends {@link SMTPMail}s over javax.mail with the given SMTP properties (plain, SSL or STARTTLS, login when a
 * user is set, optional protocol debug file).
 */
public class SMTPMailer
{
	private final SMTPProperties properties;
	private final Session session;

	/**
	 * @param allowedSSLProtocols SSL protocols allowed (space separated, e.g. "TLSv1.2 TLSv1.3"), empty for the JDK defaults
	 * @param networkConfig proxy settings: a configured proxy server is used for the connection
	 */
	public static SMTPMailer getInstance(SMTPProperties properties, String allowedSSLProtocols, NetworkConfig networkConfig) throws Exception
	{
		return new SMTPMailer(properties, allowedSSLProtocols, networkConfig);
	}

	private SMTPMailer(SMTPProperties properties, String allowedSSLProtocols, NetworkConfig networkConfig) throws Exception
	{
		this.properties = properties;
		// Unknown transport numbers fall back to plain.
		SMTPTransports transport = SMTPTransports.get(properties.getSmtpTransport());
		Properties p = new Properties();
		p.put("mail.smtp.host", properties.getSmtpServer()); //$NON-NLS-1$
		p.put("mail.smtp.port", String.valueOf(properties.getSmtpPort())); //$NON-NLS-1$
		// Login is requested only when a user is set, matching the branch in send that picks the
		// connect call.
		p.put("mail.smtp.auth", String.valueOf(!StringUtils.isNullOrEmpty(properties.getSmtpUser()))); //$NON-NLS-1$
		p.put("mail.smtp.ssl.enable", String.valueOf(transport == SMTPTransports.SSL)); //$NON-NLS-1$
		p.put("mail.smtp.starttls.enable", String.valueOf(transport == SMTPTransports.STARTTLS)); //$NON-NLS-1$
		// With STARTTLS required, a server that does not offer it fails the connection instead of
		// continuing unencrypted.
		p.put("mail.smtp.starttls.required", String.valueOf(transport == SMTPTransports.STARTTLS)); //$NON-NLS-1$
		// An empty string leaves the JDK's default protocols in force.
		if (!StringUtils.isNullOrEmpty(allowedSSLProtocols))
		{
			p.put("mail.smtp.ssl.protocols", allowedSSLProtocols); //$NON-NLS-1$
		}
		if (networkConfig != null && !StringUtils.isNullOrEmpty(networkConfig.getProxyServer()))
		{
			p.put("mail.smtp.proxy.host", networkConfig.getProxyServer()); //$NON-NLS-1$
			p.put("mail.smtp.proxy.port", String.valueOf(networkConfig.getProxyPort())); //$NON-NLS-1$
		}
		// A new session per mailer, so these properties are not shared with the default session.
		session = Session.getInstance(p);
	}

	/**
	 * Sends the mail; the agent id goes into the header "ClientId".
	 * @throws AddressException when the mail has no recipient
	 * @throws SMTPAddressFailedException when the server refuses a recipient
	 * @throws javax.mail.AuthenticationFailedException when the login fails
	 */
	public void send(SMTPMail mail, String agentId) throws Exception
	{
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(mail.from));
		// An empty "to" yields no recipients rather than an error here. The check below catches
		// that.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.to));
		if (!StringUtils.isNullOrEmpty(mail.cc))
		{
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.cc));
		}
		// With neither to nor cc there is no recipient header, and getAllRecipients returns null.
		if (msg.getAllRecipients() == null)
		{
			throw new AddressException("No recipient address", mail.to); //$NON-NLS-1$
		}
		// The subject is encoded as UTF-8, so non-ASCII text survives.
		msg.setSubject(mail.subject, "UTF-8"); //$NON-NLS-1$
		msg.setSentDate(mail.sentDate != null ? mail.sentDate : new Date());
		msg.setHeader("ClientId", agentId); //$NON-NLS-1$

		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// The body always goes first and is always treated as HTML.
		text.setContent(mail.body, "text/html; charset=UTF-8"); //$NON-NLS-1$
		content.addBodyPart(text);
		for (String[] attachment : mail.attachments)
		{
			MimeBodyPart part = new MimeBodyPart();
			// The file is read only while the message is written. A missing file fails in
			// sendMessage, not here.
			part.setDataHandler(new DataHandler(new FileDataSource(attachment[0])));
			part.setFileName(StringUtils.isNullOrEmpty(attachment[1]) ? new File(attachment[0]).getName() : attachment[1]);
			content.addBodyPart(part);
		}
		msg.setContent(content);

		PrintStream debugOut = null;
		if (properties.isDebug() && !StringUtils.isNullOrEmpty(properties.getDebugFile()))
		{
			// The debug file is appended to and flushed on each write. It is closed in finally
			// after every send.
			debugOut = new PrintStream(new FileOutputStream(properties.getDebugFile(), true), true, "UTF-8"); //$NON-NLS-1$
			session.setDebugOut(debugOut);
			session.setDebug(true);
		}
		try (Transport transport = session.getTransport("smtp")) //$NON-NLS-1$
		{
			if (StringUtils.isNullOrEmpty(properties.getSmtpUser()))
			{
				transport.connect();
			}
			else
			{
				transport.connect(properties.getSmtpUser(), properties.getSmtpPasswd());
			}
			// sendMessage does not update headers itself, so saveChanges must come first.
			msg.saveChanges();
			// Recipients are to plus cc.
			transport.sendMessage(msg, msg.getAllRecipients());
		}
		catch (SendFailedException e)
		{
			// Walks the chain of nested exceptions to surface the first refused recipient. Without
			// one, the original exception is thrown.
			for (Exception next = e; next instanceof MessagingException; next = ((MessagingException) next).getNextException())
			{
				if (next instanceof SMTPAddressFailedException)
				{
					throw (SMTPAddressFailedException) next;
				}
			}
			throw e;
		}
		finally
		{
			if (debugOut != null)
			{
				debugOut.close();
			}
		}
	}
}

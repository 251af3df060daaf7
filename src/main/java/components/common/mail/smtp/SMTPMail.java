package components.common.mail.smtp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A mail to send with {@link SMTPMailer}: HTML body, recipients (comma separated) and file attachments.
 */
public class SMTPMail
{
	/**
	 * The sender is taken once, when the mail is built. Later changes to the properties are not
	 * seen.
	 */
	protected String from;
	/**
	 * To and cc are comma separated lists, parsed only when the mail is sent.
	 */
	protected String to = ""; //$NON-NLS-1$
	protected String cc = ""; //$NON-NLS-1$
	protected String subject = ""; //$NON-NLS-1$
	protected String body = ""; //$NON-NLS-1$
	/**
	 * Null means the time of sending is used.
	 */
	protected Date sentDate;
	/** attachments as pairs of file path and shown file name */
	protected List<String[]> attachments = new ArrayList<>();

	/** a mail from the sender address of the properties */
	public SMTPMail(SMTPProperties properties)
	{
		this.from = properties.getSenderAddress();
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public void setCc(String cc)
	{
		this.cc = cc;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public void setSentDate(Date sentDate)
	{
		this.sentDate = sentDate;
	}

	/** attaches the file at path, shown as name (the file's own name if name is empty) */
	public void addAttachment(String path, String name)
	{
		// The name may be null or empty. The file is not checked here.
		attachments.add(new String[] { path, name });
	}
}

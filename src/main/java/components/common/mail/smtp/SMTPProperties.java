/*
 * Plain getter and setter pairs over private fields, defaulting to the local host on port 25 with
 * plain transport, no login and debugging off. SMTPMailer reads them when it builds its session
 * and again on each send.
 */
package components.common.mail.smtp;

import components.common.configuration.ConfigBase;

/**
 * Settings of the SMTP server that mails are sent through.
 */
public class SMTPProperties extends ConfigBase
{
	private String smtpServer = "127.0.0.1"; //$NON-NLS-1$
	private int smtpPort = 25;
	/** an {@link SMTPTransports} value */
	private int smtpTransport = SMTPTransports.plain.getValue();
	/**
	 * An empty or null user makes SMTPMailer set mail.smtp.auth to false and connect without
	 * credentials, so the password is then ignored.
	 */
	private String smtpUser = ""; //$NON-NLS-1$
	private String smtpPasswd = ""; //$NON-NLS-1$
	private String clientSecret = ""; //$NON-NLS-1$
	/**
	 * SMTPMail takes this as the From address when it is created.
	 */
	private String senderAddress = ""; //$NON-NLS-1$
	private boolean debug = false;
	/**
	 * Protocol output is written only when debug is true and this path is non-empty; each send
	 * appends to the file.
	 */
	private String debugFile = ""; //$NON-NLS-1$

	public String getSmtpServer()
	{
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer)
	{
		this.smtpServer = smtpServer;
	}

	public int getSmtpPort()
	{
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort)
	{
		this.smtpPort = smtpPort;
	}

	public int getSmtpTransport()
	{
		return smtpTransport;
	}

	/**
	 * Any int is kept here; SMTPTransports.get turns an unknown value into plain.
	 */
	public void setSmtpTransport(int smtpTransport)
	{
		this.smtpTransport = smtpTransport;
	}

	public String getSmtpUser()
	{
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser)
	{
		this.smtpUser = smtpUser;
	}

	public String getSmtpPasswd()
	{
		return smtpPasswd;
	}

	public void setSmtpPasswd(String smtpPasswd)
	{
		this.smtpPasswd = smtpPasswd;
	}

	public String getClientSecret()
	{
		return clientSecret;
	}

	public void setClientSecret(String clientSecret)
	{
		this.clientSecret = clientSecret;
	}

	public String getSenderAddress()
	{
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress)
	{
		this.senderAddress = senderAddress;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public String getDebugFile()
	{
		return debugFile;
	}

	public void setDebugFile(String debugFile)
	{
		this.debugFile = debugFile;
	}
}

/*
 * Getter and setter pairs for a mailbox login, defaulting to unencrypted IMAP on the local host at
 * port 143. MailStore.connect reads the type, server, port, user and password.
 */
package components.common.mail.store;

/**
 * Settings of the mailbox that a {@link MailStore} opens.
 */
public class MailStoreProperties
{
	/** a {@link MailStoreTypes} value */
	private int mailStoreType = MailStoreTypes.IMAP.getValue();
	private String mailStoreServer = "127.0.0.1"; //$NON-NLS-1$
	private int mailStorePort = 143;
	private String mailStoreUser = ""; //$NON-NLS-1$
	private String mailStorePasswd = ""; //$NON-NLS-1$
	private String clientSecret = ""; //$NON-NLS-1$

	public int getMailStoreType()
	{
		return mailStoreType;
	}

	/**
	 * Any int is kept here; MailStoreTypes.get turns an unknown value into IMAP on connect. The
	 * port is not changed with the type, so an SSL type still uses 143 unless it is set.
	 */
	public void setMailStoreType(int mailStoreType)
	{
		this.mailStoreType = mailStoreType;
	}

	public String getMailStoreServer()
	{
		return mailStoreServer;
	}

	public void setMailStoreServer(String mailStoreServer)
	{
		this.mailStoreServer = mailStoreServer;
	}

	public int getMailStorePort()
	{
		return mailStorePort;
	}

	public void setMailStorePort(int mailStorePort)
	{
		this.mailStorePort = mailStorePort;
	}

	public String getMailStoreUser()
	{
		return mailStoreUser;
	}

	public void setMailStoreUser(String mailStoreUser)
	{
		this.mailStoreUser = mailStoreUser;
	}

	public String getMailStorePasswd()
	{
		return mailStorePasswd;
	}

	public void setMailStorePasswd(String mailStorePasswd)
	{
		this.mailStorePasswd = mailStorePasswd;
	}

	public String getClientSecret()
	{
		return clientSecret;
	}

	public void setClientSecret(String clientSecret)
	{
		this.clientSecret = clientSecret;
	}
}

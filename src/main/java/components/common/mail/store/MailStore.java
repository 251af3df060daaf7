package components.common.mail.store;

import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * The inbox of a mailbox (IMAP or POP3 by {@link MailStoreTypes}) opened over javax.mail. Deleted messages are
 * removed when the store is disconnected.
 */
public class MailStore
{
	private MailStoreProperties config;
	private String allowedSSLProtocols;
	private Store store;
	private Folder inbox;

	/**
	 * @param allowedSSLProtocols SSL protocols allowed (space separated), empty for the JDK defaults
	 */
	public void initProperties(MailStoreProperties config, String allowedSSLProtocols)
	{
		this.config = config;
		this.allowedSSLProtocols = allowedSSLProtocols;
	}

	public MailStoreProperties getMailStoreConfig()
	{
		return config;
	}

	/** logs in and opens the inbox for reading and writing; a configured proxy server of the network config is used */
	public void connect(NetworkConfig networkConfig) throws MessagingException
	{
		MailStoreTypes type = MailStoreTypes.get(config.getMailStoreType());
		// For example, IMAP with ssl gives "imaps" and keys starting "mail.imaps.". Keys must use
		// the same name as getStore, or they are ignored.
		String protocol = type.protocol + (type.ssl ? "s" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		String prefix = "mail." + protocol + "."; //$NON-NLS-1$ //$NON-NLS-2$
		Properties p = new Properties();
		p.put(prefix + "starttls.enable", String.valueOf(type.startTls)); //$NON-NLS-1$
		p.put(prefix + "starttls.required", String.valueOf(type.startTlsRequired)); //$NON-NLS-1$
		if (!StringUtils.isNullOrEmpty(allowedSSLProtocols))
		{
			p.put(prefix + "ssl.protocols", allowedSSLProtocols); //$NON-NLS-1$
		}
		if (networkConfig != null && !StringUtils.isNullOrEmpty(networkConfig.getProxyServer()))
		{
			p.put(prefix + "proxy.host", networkConfig.getProxyServer()); //$NON-NLS-1$
			p.put(prefix + "proxy.port", String.valueOf(networkConfig.getProxyPort())); //$NON-NLS-1$
		}
		// Each connect builds a new session with these properties.
		store = Session.getInstance(p).getStore(protocol);
		store.connect(config.getMailStoreServer(), config.getMailStorePort(), config.getMailStoreUser(), config.getMailStorePasswd());
		inbox = store.getFolder("INBOX"); //$NON-NLS-1$
		// Write access is needed for deleting and appending messages.
		inbox.open(Folder.READ_WRITE);
	}

	/** closes the inbox (removing the deleted messages) and the store */
	public void disconnect() throws MessagingException
	{
		if (inbox != null && inbox.isOpen())
		{
			// Closing with true expunges the messages marked deleted.
			inbox.close(true);
		}
		// The store is closed even when the inbox never opened.
		if (store != null)
		{
			store.close();
		}
	}

	/** the messages of the inbox whose subject starts with the prefix */
	public List<Message> searchSubjectStartsWith(boolean caseSensitive, String prefix) throws MessagingException
	{
		List<Message> result = new ArrayList<>();
		// Requires a prior connect; inbox is null before that. All messages of the inbox are
		// checked.
		for (Message m : inbox.getMessages())
		{
			String subject = m.getSubject();
			// Null subjects are skipped, and subjects shorter than the prefix never match. An
			// empty prefix matches every non-null subject.
			if (subject != null && subject.regionMatches(!caseSensitive, 0, prefix, 0, prefix.length()))
			{
				result.add(m);
			}
		}
		return result;
	}

	/** the parts of the message that carry a file name, in all nesting levels */
	public List<BodyPart> getAttachments(Message message) throws Exception
	{
		List<BodyPart> result = new ArrayList<>();
		collectAttachments(message, result);
		return result;
	}

	private void collectAttachments(Part part, List<BodyPart> result) throws Exception
	{
		// Nested multiparts are searched at every depth.
		if (part.isMimeType("multipart/*")) //$NON-NLS-1$
		{
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++)
			{
				collectAttachments(mp.getBodyPart(i), result);
			}
		}
		else if (part instanceof BodyPart && part.getFileName() != null)
		{
			// The message itself is not a BodyPart, so a single-part message with a file name is
			// not returned.
			result.add((BodyPart) part);
		}
	}

	/** stores the message in the inbox (IMAP only) */
	public void addMessage(MimeMessage message) throws MessagingException
	{
		inbox.appendMessages(new Message[] { message });
	}

	/** marks the message deleted; it is removed on disconnect */
	public void deleteMessage(Message message) throws MessagingException
	{
		// This only sets the flag. Removal happens in disconnect.
		message.setFlag(Flags.Flag.DELETED, true);
	}
}

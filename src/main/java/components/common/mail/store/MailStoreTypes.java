package components.common.mail.store;

/**
 * Kinds of mailbox access: protocol and how the connection is secured (SSL = implicit TLS, TLS = STARTTLS when
 * offered, TLS_SSL = STARTTLS required, O365 = Office 365 over SSL).
 */
public enum MailStoreTypes
{
	/**
	 * The value is what gets stored and what get() maps back, so each must stay unique and
	 * unchanged. The O365 entries carry the same flags as the SSL ones.
	 */
	IMAP(0, "IMAP", "imap", false, false, false),
	IMAP_SSL(1, "IMAP SSL", "imap", true, false, false),
	IMAP_TLS(2, "IMAP STARTTLS", "imap", false, true, false),
	IMAP_TLS_SSL(3, "IMAP STARTTLS required", "imap", false, true, true),
	O365_IMAP(4, "Office 365 IMAP", "imap", true, false, false),
	POP3(5, "POP3", "pop3", false, false, false),
	POP3_SSL(6, "POP3 SSL", "pop3", true, false, false),
	POP3_TLS(7, "POP3 STARTTLS", "pop3", false, true, false),
	POP3_TLS_SSL(8, "POP3 STARTTLS required", "pop3", false, true, true),
	O365_POP(9, "Office 365 POP3", "pop3", true, false, false);

	private final int value;
	private final String displayValue;
	final String protocol;
	final boolean ssl;
	final boolean startTls;
	final boolean startTlsRequired;

	MailStoreTypes(int value, String displayValue, String protocol, boolean ssl, boolean startTls, boolean startTlsRequired)
	{
		this.value = value;
		this.displayValue = displayValue;
		this.protocol = protocol;
		this.ssl = ssl;
		this.startTls = startTls;
		this.startTlsRequired = startTlsRequired;
	}

	public int getValue()
	{
		return value;
	}

	public String getDisplayValue()
	{
		return displayValue;
	}

	/** The entry with the given value, IMAP when unknown. */
	public static MailStoreTypes get(int value)
	{
		for (MailStoreTypes e : values())
			if (e.value == value)
				return e;
		// Unknown values fall back to plain IMAP, so callers never receive null.
		return IMAP;
	}
}

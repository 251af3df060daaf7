package components.common.mail.smtp;

/**
 * How the connection to the SMTP server is secured.
 */
public enum SMTPTransports
{
	/**
	 * SMTPProperties.smtpTransport stores these numbers.
	 */
	plain(0, "Plain"),
	SSL(1, "SSL/TLS"),
	STARTTLS(2, "STARTTLS");

	private final int value;
	private final String displayValue;

	SMTPTransports(int value, String displayValue)
	{
		this.value = value;
		this.displayValue = displayValue;
	}

	public int getValue()
	{
		return value;
	}

	public String getDisplayValue()
	{
		return displayValue;
	}

	/** The entry with the given value, plain when unknown. */
	public static SMTPTransports get(int value)
	{
		// Never returns null.
		for (SMTPTransports e : values())
			if (e.value == value)
				return e;
		return plain;
	}
}

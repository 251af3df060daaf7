package components.common.notifications;

/**
 * How a notification was sent.
 */
public enum NotificationTransportTypes
{
	smtp(0, "SMTP"),
	http(1, "HTTP"),
	https(2, "HTTPS");

	private final int value;
	private final String displayValue;

	NotificationTransportTypes(int value, String displayValue)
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

	/** The entry with the given value, null when none. */
	public static NotificationTransportTypes get(int value)
	{
		for (NotificationTransportTypes e : values())
			if (e.value == value)
				return e;
		return null;
	}
}

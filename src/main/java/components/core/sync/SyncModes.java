package components.core.sync;

/**
 * How the agent exchanges its data with the central server.
 */
public enum SyncModes
{
	/**
	 * value is the stored form. get maps unknown values to disabled, so an unknown stored value
	 * means disabled.
	 */
	disabled(0, "Disabled"),
	eMail(1, "E-mail"),
	HTTP(2, "HTTP"),
	HTTPS(3, "HTTPS");

	private final int value;
	private final String displayValue;

	SyncModes(int value, String displayValue)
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

	/** The entry with the given value, disabled when unknown. */
	public static SyncModes get(int value)
	{
		for (SyncModes e : values())
			if (e.value == value)
				return e;
		return disabled;
	}
}

package components.common.enums;

/**
 * How a supply level moves while the supply is used.
 */
public enum FillingTypes
{
	getsUsed(0, "Gets used"),
	getsFilled(1, "Gets filled");

	private final int value;
	private final String displayValue;

	FillingTypes(int value, String displayValue)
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
	public static FillingTypes get(int value)
	{
		for (FillingTypes e : values())
			if (e.value == value)
				return e;
		return null;
	}
}

package components.common.enums;

/**
 * Colors of supplies; 99 stands for waste containers.
 */
public enum TonerColors
{
	unset(0, "Unset"),
	black(1, "Black"),
	cyan(2, "Cyan"),
	magenta(3, "Magenta"),
	yellow(4, "Yellow"),
	lightCyan(5, "Light cyan"),
	lightMagenta(6, "Light magenta"),
	gray(7, "Gray"),
	lightGray(8, "Light gray"),
	/**
	 * Waste sits at 99, apart from the colors, so the numbers are not contiguous and cannot index
	 * an array.
	 */
	waste(99, "Waste");

	private final int value;
	private final String displayValue;

	TonerColors(int value, String displayValue)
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
	public static TonerColors get(int value)
	{
		// This lookup gives null for an unknown number, while the name lookup gives unset.
		for (TonerColors e : values())
			if (e.value == value)
				return e;
		return null;
	}

	public String getName()
	{
		return name();
	}

	/** The entry with the given name or display value (case ignored), unset when none. */
	public static TonerColors get(String name)
	{
		// A null name matches nothing and gives unset.
		for (TonerColors e : values())
			if (e.name().equalsIgnoreCase(name) || e.displayValue.equalsIgnoreCase(name))
				return e;
		return unset;
	}
}

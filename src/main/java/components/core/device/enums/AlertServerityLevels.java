package components.core.device.enums;

/**
 * Printer MIB alert severity levels (prtAlertSeverityLevel).
 */
public enum AlertServerityLevels
{
	/**
	 * Declared by importance, not by value, because getSortId returns the ordinal; reordering
	 * changes the shown order.
	 */
	critical(3, "Critical"),
	warning(4, "Warning"),
	warningBinaryChangeEvent(5, "Warning (binary change)"),
	other(1, "Other");

	private final int value;
	private final String displayValue;

	AlertServerityLevels(int value, String displayValue)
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

	/** The entry with the given value, other when unknown. */
	public static AlertServerityLevels get(int value)
	{
		for (AlertServerityLevels e : values())
			if (e.value == value)
				return e;
		// Unknown values map to other, which sorts last.
		return other;
	}

	/** Position in lists shown to the user (most important first). */
	public int getSortId()
	{
		return ordinal();
	}
}

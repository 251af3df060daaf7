package components.common.scheduler;

/**
 * Units of task intervals.
 */
public enum IntervalUnitEnum
{
	/**
	 * TaskIntervalConfig keeps these numbers in intervalUnit, so a renumbered entry would change
	 * how stored configs are read.
	 */
	Minute(1, "Minute"),
	Hour(2, "Hour"),
	Day(3, "Day"),
	Week(4, "Week"),
	Month(5, "Month");

	private final int value;
	private final String displayValue;

	IntervalUnitEnum(int value, String displayValue)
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
	public static IntervalUnitEnum get(int value)
	{
		// An unknown number gives null, which TaskIntervalConfig treats like Minute.
		for (IntervalUnitEnum e : values())
			if (e.value == value)
				return e;
		return null;
	}
}

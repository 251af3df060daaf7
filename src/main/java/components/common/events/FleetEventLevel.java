package components.common.events;

/**
 * Levels of fleet events; unset is not shown to the user.
 */
public enum FleetEventLevel
{
	/**
	 * The numbers rise with severity, so a level can be compared by getValue.
	 */
	unset(0, "Unset"),
	info(1, "Info"),
	warning(2, "Warning"),
	error(3, "Error"),
	criticalError(4, "Critical error");

	private final int value;
	private final String displayValue;

	FleetEventLevel(int value, String displayValue)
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
	public static FleetEventLevel get(int value)
	{
		for (FleetEventLevel e : values())
			if (e.value == value)
				return e;
		return null;
	}

	/** The levels offered to the user. */
	public static FleetEventLevel[] visibleValues()
	{
		// Leaves out unset. A new array is built on each call.
		return new FleetEventLevel[] { info, warning, error, criticalError };
	}
}

package components.core.device.enums;

/**
 * Which supplies raise supply events.
 */
public enum SupplyEventLevels
{
	none(0, "None"),
	all(1, "All supplies"),
	toners(2, "Toner and ink only");

	private final int value;
	private final String displayValue;

	SupplyEventLevels(int value, String displayValue)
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

	/** The entry with the given value, all when unknown. */
	public static SupplyEventLevels get(int value)
	{
		for (SupplyEventLevels e : values())
			if (e.value == value)
				return e;
		// Unknown values map to all, so an unrecognized setting covers every supply rather than
		// none.
		return all;
	}
}

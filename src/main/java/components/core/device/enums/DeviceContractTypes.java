package components.core.device.enums;

/**
 * Contract kinds of a device.
 */
public enum DeviceContractTypes
{
	none(0, "None"),
	service(1, "Service"),
	fullService(2, "Full service"),
	supplies(3, "Supplies"),
	rental(4, "Rental"),
	leasing(5, "Leasing");

	private final int value;
	private final String displayValue;

	DeviceContractTypes(int value, String displayValue)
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

	/** The entry with the given value, none when unknown. */
	public static DeviceContractTypes get(int value)
	{
		for (DeviceContractTypes e : values())
			if (e.value == value)
				return e;
		// Unknown values map to none.
		return none;
	}

	/** The entry whose name or display value is the given text (ignoring case), none when unknown. */
	public static DeviceContractTypes getByName(String name)
	{
		// Matches the constant name or the display text, e.g. "full service" and " fullService "
		// both give fullService; null gives none.
		for (DeviceContractTypes e : values())
			if (e.name().equalsIgnoreCase(name == null ? "" : name.trim()) || e.displayValue.equalsIgnoreCase(name == null ? "" : name.trim()))
				return e;
		return none;
	}
}

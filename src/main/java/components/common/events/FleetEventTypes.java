package components.common.events;

/**
 * Types of fleet events; each has a bit flag for device event states.
 */
public enum FleetEventTypes
{
	/**
	 * Each number is also a bit position in getFlag, so values must stay below 31.
	 */
	unset(0, "Unset"),
	deviceAdded(1, "Device added"),
	deviceDeleted(2, "Device deleted"),
	deviceNotAccessible(3, "Device not accessible"),
	deviceValidation(4, "Device validation"),
	orderSuppressed(5, "Order suppressed"),
	packOrderSuppressed(6, "Pack order suppressed"),
	changeSuppressed(7, "Change suppressed"),
	changeSuppressedNoOrder(8, "Change suppressed without order"),
	inconsistentLevelUp(9, "Inconsistent level up"),
	inconsistentLevelDown(10, "Inconsistent level down"),
	supplyChanged(11, "Supply changed"),
	supplyOrdered(12, "Supply ordered"),
	mailBounced(13, "Mail bounced"),
	mailTransportError(14, "Mail transport error"),
	syncError(15, "Sync error"),
	generalError(16, "General error"),
	unknownEvent(17, "Unknown event");

	private final int value;
	private final String displayValue;

	FleetEventTypes(int value, String displayValue)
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
	public static FleetEventTypes get(int value)
	{
		for (FleetEventTypes e : values())
			if (e.value == value)
				return e;
		return null;
	}

	/** The bit of this type in a device's event state. */
	public int getFlag()
	{
		// For example, supplyChanged (11) gives 2048 and unset gives 1. At 31 the int turns
		// negative, and Java masks the shift count, so 32 would give 1 again.
		return 1 << value;
	}

	/** The types offered to the user. */
	public static FleetEventTypes[] visibleValues()
	{
		FleetEventTypes[] all = values();
		// Drops only the first entry, so unset must stay declared first.
		return java.util.Arrays.copyOfRange(all, 1, all.length);
	}
}

/*
 * Gives each alert group number a constant and a display text; get maps a number back to its
 * constant.
 */
package components.core.device.enums;

/**
 * Printer MIB alert groups (prtAlertGroup).
 */
public enum AlertGroups
{
	other(1, "Other"),
	unknown(2, "Unknown"),
	hostResourcesStorage(3, "Storage"),
	hostResourcesDevice(4, "Device"),
	generalPrinter(5, "General printer"),
	cover(6, "Cover"),
	localization(7, "Localization"),
	input(8, "Input"),
	output(9, "Output"),
	marker(10, "Marker"),
	markerSupplies(11, "Marker supplies"),
	markerColorant(12, "Marker colorant"),
	mediaPath(13, "Media path"),
	channel(14, "Channel"),
	interpreter(15, "Interpreter"),
	consoleDisplayBuffer(16, "Console display"),
	consoleLights(17, "Console lights"),
	alert(18, "Alert"),
	/**
	 * Numbering jumps from 18 to 30 here, so the values 19 to 29 fall to other in get.
	 */
	finDevice(30, "Finisher"),
	finSupply(31, "Finisher supply"),
	finSupplyMediaInput(32, "Finisher media input"),
	finAttribute(33, "Finisher attribute");

	private final int value;
	private final String displayValue;

	AlertGroups(int value, String displayValue)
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
	public static AlertGroups get(int value)
	{
		// A linear scan over all entries; the values are distinct, so at most one matches.
		for (AlertGroups e : values())
			if (e.value == value)
				return e;
		// Also returned for 0 or negative numbers.
		return other;
	}
}

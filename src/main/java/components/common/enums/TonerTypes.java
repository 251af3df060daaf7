/*
 * Maps supply type codes to entries with a display text, and finds entries by code or by text. A
 * code with no entry gives null, while an unmatched text falls back to unknown.
 */
package components.common.enums;

/**
 * Supply types (Printer MIB prtMarkerSuppliesType).
 */
public enum TonerTypes
{
	other(1, "Other"),
	unknown(2, "Unknown"),
	toner(3, "Toner"),
	wasteToner(4, "Waste toner"),
	ink(5, "Ink"),
	inkCartridge(6, "Ink cartridge"),
	inkRibbon(7, "Ink ribbon"),
	wasteInk(8, "Waste ink"),
	opc(9, "Drum"),
	developer(10, "Developer"),
	fuserOil(11, "Fuser oil"),
	solidWax(12, "Solid wax"),
	ribbonWax(13, "Ribbon wax"),
	wasteWax(14, "Waste wax"),
	fuser(15, "Fuser"),
	coronaWire(16, "Corona wire"),
	fuserOilWick(17, "Fuser oil wick"),
	cleanerUnit(18, "Cleaner unit"),
	fuserCleaningPad(19, "Fuser cleaning pad"),
	transferUnit(20, "Transfer unit"),
	tonerCartridge(21, "Toner cartridge"),
	fuserOiler(22, "Fuser oiler"),
	water(23, "Water"),
	wasteWater(24, "Waste water"),
	/**
	 * Codes 25, 26, 28, 30 and 31 have no entry, so get(26) returns null.
	 */
	bindingSupply(27, "Binding supply"),
	stitchingWire(29, "Stitching wire"),
	staples(32, "Staples");

	private final int value;
	private final String displayValue;

	TonerTypes(int value, String displayValue)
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
	public static TonerTypes get(int value)
	{
		for (TonerTypes e : values())
			if (e.value == value)
				return e;
		return null;
	}

	/** The entry with the given name or display value (case ignored), unknown when none. */
	public static TonerTypes get(String name)
	{
		// Both the constant name and the display text are compared, so "opc" and "drum" both give
		// opc. A null name matches neither and ends at unknown.
		for (TonerTypes e : values())
			if (e.name().equalsIgnoreCase(name) || e.displayValue.equalsIgnoreCase(name))
				return e;
		return unknown;
	}
}

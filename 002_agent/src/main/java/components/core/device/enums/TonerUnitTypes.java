package components.core.device.enums;

/**
 * Printer MIB supply units (prtMarkerSuppliesSupplyUnit).
 */
public enum TonerUnitTypes
{
	other(1, "Other"),
	unknown(2, "Unknown"),
	tenThousandthsOfInches(3, "1/10000 inch"),
	micrometers(4, "Micrometers"),
	impressions(7, "Impressions"),
	sheets(8, "Sheets"),
	hours(11, "Hours"),
	thousandthsOfOunces(12, "1/1000 ounce"),
	tenthsOfGrams(13, "1/10 gram"),
	hundrethsOfFluidOunces(14, "1/100 fluid ounce"),
	tenthsOfMilliliters(15, "1/10 milliliter"),
	feet(16, "Feet"),
	meters(17, "Meters"),
	items(18, "Items"),
	percent(19, "Percent");

	private final int value;
	private final String displayValue;

	TonerUnitTypes(int value, String displayValue)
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
	public static TonerUnitTypes get(int value)
	{
		for (TonerUnitTypes e : values())
			if (e.value == value)
				return e;
		return other;
	}
}
